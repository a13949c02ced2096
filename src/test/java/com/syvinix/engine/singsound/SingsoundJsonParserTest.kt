/*
 * Builds JSONObjects from hand-written engine replies, runs SingsoundJsonParser.parse with a model
 * number and checks the RecordResult. Model 0 reads one sentence's details, 1 a paragraph of
 * sentences with snt_details, and 8 phones. Model 5 takes its texts from the request's lm list.
 * Scores, spans and times are traced through a few words each.
 */
package com.syvinix.engine.singsound

import com.syvinix.engine.RecordEngineFactory.RecordEngineType
import com.syvinix.engine.RecordResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingsoundJsonParserTest {
    /**
     * Only the model number and the JSON vary; the other arguments stay true, null and kSingSound.
     */
    private fun parse(model: Int, json: String) = SingsoundJsonParser.parse(true, JSONObject(json), model, null, RecordEngineType.kSingSound)

    private fun RecordResult.errSpans() = errChars.map { it.start to it.end }

    @Test
    fun aSentenceGivesItsWordsScoresAndErrors() {
        val r = parse(0, """{"request_id":"r1","refText":"I like it","result":{"overall":70,"fluency":{"overall":85},"pron":72,
            "details":[{"char":"I","score":90,"phone":[{"char":"ih","score":80}]},{"char":"like","score":40,"fake_pron":1}]}}""")
        assertEquals(listOf("r1", "singsound", RecordEngineType.kSingSound), listOf(r.id, r._from, r.from))
        assertEquals(listOf(70, 85, 72), listOf(r.score, r.fluency, r.pronunciation))
        assertEquals(listOf("I", "like"), r.words.map { it.text })
        assertEquals("ɪ", r.words[0].symbols[0].text)
        assertEquals(listOf(2 to 6), r.errSpans())
        assertEquals(listOf("like"), r.vocabularys)
    }

    @Test
    fun aParagraphGivesItsSentencesAndTheirWordsInReadingOrder() {
        val r = parse(1, """{"refText":"I like it. Go.","result":{"overall":70,"details":[
            {"text":"I like it.","score":75,"start":0,"end":900,"fluency":{"overall":88},
                "snt_details":[{"char":"I","score":90,"start":0,"end":200},{"char":"like","score":40,"start":200,"end":600}]},
            {"text":"Go.","fluency":{"overall":70},"snt_details":[{"char":"Go","score":95}]}]}}""")
        // No top-level fluency is given, so the asserted 80 is produced by the parser.
        assertEquals(listOf(70, 80), listOf(r.score, r.fluency))
        assertEquals(listOf("I like it." to 88, "Go." to 70), r.sentences.map { it.text to it.fluency })
        assertEquals(listOf(0 to 1, 2 to 6, 11 to 13), r.words.map { it.fragment.start to it.fragment.end })
        // Times come from each word's start and end; Go has neither, so both stay -1.
        assertEquals(listOf(0 to 200, 200 to 600, -1 to -1), r.words.map { it.timeFragment.startTime to it.timeFragment.endTime })
        assertEquals(listOf(2 to 6), r.errSpans())
    }

    @Test
    fun aParagraphSentenceWithoutFluencyOrWordsEndsTheParseWithTheSentencesBefore() {
        val good = """{"text":"Go.","fluency":{"overall":70},"snt_details":[{"char":"Go","score":95}]}"""
        for (bad in listOf("""{"snt_details":[]}""", """{"fluency":{"overall":70}}""")) {
            val r = parse(1, """{"result":{"overall":70,"details":[$good,$bad]}}""")
            // A sentence lacking either snt_details entries or fluency ends the parse. Only the
            // first sentence stays, and the overall 70 is kept.
            assertEquals(listOf(70, 1), listOf(r.score, r.sentences.size))
        }
    }

    @Test
    fun aParagraphListsOnlyTheWordMarkedFake() {
        val r = parse(1, """{"refText":"I saw Zorp","result":{"details":[{"fluency":{"overall":80},
            "snt_details":[{"char":"saw","score":90},{"char":"Zorp","score":90,"fake_pron":1}]}]}}""")
        // saw and Zorp score the same, so fake_pron alone decides which word is listed.
        assertEquals(listOf("Zorp"), r.vocabularys)
    }

    @Test
    fun alphaGivesThePhones() {
        val r = parse(8, """{"refText":"cat","result":{"overall":66,"delaytime":100,"wavetime":900,
            "details":[{"phone":[{"char":"ih","ph2alpha":"i","phid":"0","start":10,"end":90,"score":70},{"char":""}]}]}}""")
        // begin is delaytime, 100, and end 1000 equals delaytime 100 plus wavetime 900.
        assertEquals(listOf(66, 100, 1000), listOf(r.score, r.begin, r.end))
        // ph2alpha lands in originalText beside the raw char in originalStr. The phone with an
        // empty char is dropped.
        assertEquals(listOf(listOf("ɪ", "ih", "i", 10, 90, 70)), r.symbols.map { listOf(it.text, it.originalStr, it.originalText, it.start, it.end, it.score) })
    }

    @Test
    fun otherModelsTakeTheirTextsFromTheRequest() {
        val r = parse(5, """{"recordId":"rec","audioUrl":"http://a/b","params":{"request":{"lm":[{"text":"yes"},{"text":""},{"text":"no"}]}},"result":{"overall":55}}""")
        // The id comes from recordId, the empty lm text is skipped and the audio URL gains .mp3.
        assertEquals(listOf("rec", "http://a/b.mp3", listOf("yes", "no"), 55), listOf(r.id, r.audioUrl, r.refText, r.score))
    }
}
