// Stand-in for the SingSound pronunciation SDK (com.constraint.ResultBody): the end-of-evaluation status.
package com.constraint

/** [code] 0 means the evaluation finished; any other value names the failure. */
class ResultBody(val code: Int, val message: String = "")
