/*
 * Serialises a ChivoxParagraphData with CommonJsonBuilder and parses it back with Gson. The app
 * key sits at the top level, while the core type and the text's lm field sit under request.
 */
package com.syvinix.engine.chivox

import com.google.gson.JsonParser
import com.syvinix.dataparser.json.CommonJsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class ChivoxParagraphDataTest {
    @Test
    fun theRequestCarriesTheAppKeyCoreTypeAndText() {
        val json = JsonParser.parseString(CommonJsonBuilder.toJson(ChivoxParagraphData("key-1", "para.eval", "I like it."))).asJsonObject
        val request = json.getAsJsonObject("request")
        assertEquals(listOf("key-1", "para.eval", "I like it."),
                listOf(json["appKey"].asString, request["coreType"].asString, request.getAsJsonObject("refText")["lm"].asString))
    }
}
