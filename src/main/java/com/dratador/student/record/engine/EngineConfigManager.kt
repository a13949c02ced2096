/*
 * Holds one process-wide engine configuration and refreshes it from a settings endpoint.
 * getEngineConfigFromServer issues a GET through RxHttp and converts the body into HttpResultNew
 * of EngineConfigBean. On success it replaces engineSetting and then notifies the optional
 * callback. mRequesting keeps requests from overlapping: it is set when the observer starts and
 * cleared on the success path and on each failure path. Until a fetch succeeds, engineSetting
 * holds a default-constructed EngineConfigBean.
 */
package com.dratador.student.record.engine

import com.lzy.okrx2.adapter.ObservableBody
import com.syvinix.http.okgoclient.exception.ResultException
import com.syvinix.http.okgoclient.rx.RxHttp
import com.syvinix.http.okgoclient.utils.RxUtils
import com.web.old.fly.bean.EngineConfigBean
import com.web.old.fly.bean.ErrorEntityNew
import com.web.old.fly.bean.HttpResultNew
import com.web.old.fly.httpPlus.observer.RxObserver
import com.web.old.fly.utils.CLogger

class EngineConfigManager private constructor() {
    /**
     * True from the observer's onStart until its terminal callback; while it is set, new fetch
     * calls return at once and never invoke their listener.
     */
    private var mRequesting: Boolean = false
    var engineSetting: EngineConfigBean
        private set

    init {
        this.engineSetting = EngineConfigBean()
    }

    fun getEngineConfigFromServer(listener: EngineConfigCallback?) {
        if (!mRequesting) {
            RxHttp.getInstance().get("https://api.app-service.example/comm/setting/getSetting")
                    .params("app_name", "Bingo")
                    .params("app_version", "1.0")
                    .converter(EngineConfigFromServerConverter())
                    .adapt(ObservableBody<HttpResultNew<EngineConfigBean>>())
                    .compose(RxUtils.apply())
                    .subscribe(object : RxObserver<HttpResultNew<EngineConfigBean>>() {
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            mRequesting = false
                            listener?.onConfigFailure()
                        }

                        override fun onFailed(errorEntity: ErrorEntityNew) {
                            super.onFailed(errorEntity)
                            mRequesting = false
                            listener?.onConfigFailure()
                        }

                        override fun onNetError(e: ResultException) {
                            super.onNetError(e)
                            mRequesting = false
                            listener?.onConfigFailure()
                        }

                        override fun onStart() {
                            super.onStart()
                            mRequesting = true
                        }

                        override fun onNext(t: HttpResultNew<EngineConfigBean>) {
                            super.onNext(t)
                            // Only code 0 with a non-null payload counts as success; any other
                            // code or a missing payload reports failure and keeps the previous
                            // setting.
                            if (t.code == 0 && t.data != null) {
                                engineSetting = t.data
                                updateEngineSetting(t.data)
                                CLogger.e("EngineConfig", "引擎配置参数为=======》\n" + t.data)
                                listener?.onConfigSuccess(t.data)
                            } else {
                                listener?.onConfigFailure()
                            }

                            // Cleared only after the listener has run, so a fetch started from
                            // inside onConfigSuccess or onConfigFailure is still dropped.
                            mRequesting = false

                        }
                    })
        }

    }

    fun updateEngineSetting(newSetting: EngineConfigBean) {
        this.engineSetting = newSetting
    }

    companion object {
        val instance: EngineConfigManager
            get() = Holder.INSTANCE
    }

    /**
     * Object initialisation runs on first access to INSTANCE, which creates the singleton lazily
     * through the private constructor.
     */
    object Holder {
        val INSTANCE = EngineConfigManager()
    }
}
