/*
 * Callback that a settings fetch reports to: it gets the parsed settings on success, or a failure
 * that carries no detail.
 */
package com.dratador.student.record.engine

import com.web.old.fly.bean.EngineConfigBean

/**
 * Hears how a fetch of the engine settings ended.
 */
interface EngineConfigCallback {
    fun onConfigSuccess(engineConfigBean: EngineConfigBean)

    fun onConfigFailure()
}
