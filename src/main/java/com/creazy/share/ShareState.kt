/*
 * Names the three ways a share can end: completed, cancelled or failed.
 */
package com.creazy.share

/**
 * The outcome of a share; SharePlugin sends its name in lower case.
 */
enum class ShareState {
    COMPLETE,
    CANCEL,
    ERROR
}
