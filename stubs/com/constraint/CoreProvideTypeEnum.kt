// Stand-in for the SingSound pronunciation SDK (com.constraint.CoreProvideTypeEnum): where scoring runs.
package com.constraint

enum class CoreProvideTypeEnum { CLOUD }
