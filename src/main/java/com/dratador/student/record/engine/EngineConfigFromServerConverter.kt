/*
 * Turns an OkHttp response into the typed settings result with Gson. The TypeToken lets the
 * generic data field be parsed as EngineConfigBean instead of a plain map.
 */
package com.dratador.student.record.engine

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.convert.Converter
import com.web.old.fly.bean.EngineConfigBean
import com.web.old.fly.bean.HttpResultNew
import okhttp3.Response

/**
 * Reads the settings service's answer, {code, msg, data}, into HttpResultNew<EngineConfigBean>.
 */
class EngineConfigFromServerConverter : Converter<HttpResultNew<EngineConfigBean>> {
    override fun convertResponse(response: Response): HttpResultNew<EngineConfigBean> {
        val type = object : TypeToken<HttpResultNew<EngineConfigBean>>() {}.type
        // The body is read whole and used up here. A null body fails the !! check, and malformed
        // JSON makes Gson throw out of this method.
        return Gson().fromJson(response.body!!.string(), type)
    }
}
