package com.aldavia.app.words

// Default item key: none.
private object NoItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(p1: Any?): Any? = null
}
