/*
 * Starts a coroutine that runs block on the Android main dispatcher in GlobalScope, and returns
 * its Job so the caller can cancel it.
 */
package com.oblelin.common.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun launchOnUI(block: suspend CoroutineScope.() -> Unit): Job {
    return GlobalScope.launch(Dispatchers.Main, block = block)
}
