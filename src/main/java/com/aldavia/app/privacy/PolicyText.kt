/*
 * Pairs each policy document's display title with its raw text resource.
 */
package com.aldavia.app.privacy

import com.aldavia.app.R

enum class PolicyText(val title: String, val res: Int) {
    TERMS("用户协议", R.raw.user_agreement),
    PRIVACY("隐私政策", R.raw.privacy_policy)
}
