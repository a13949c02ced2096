/*
 * Feeds hand-written engine JSON to SelrarelJsonParser.parse and checks the RecordResult it
 * builds. The type argument picks what is read: 0 one sentence's wordInfo, 1 a chapter of
 * sentenceInfo, 8 the phoneme list, 9 free speech built from hypothesis text, and 5 open answers
 * taken from the request's answer list. Each case traces a few words through to the spans, scores
 * and word lists the parser derives.
 */
package com.syvinix.engine.selrarel

import com.syvinix.engine.RecordEngineFactory.RecordEngineType
import com.syvinix.engine.RecordResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelrarelJsonParserTest {
    /**
     * The first and fourth arguments stay true and null and the engine type stays kSelrarel, so
     * only the type and the JSON vary between cases.
     */
    private fun parse(type: Int, json: String) = SelrarelJsonParser.parse(true, json, type, null, RecordEngineType.kSelrarel)

    /**
     * Reduces each error span to a start/end pair, so a whole list compares in one assertion.
     */
    private fun RecordResult.errSpans() = errChars.map { it.start to it.end }

    @Test
    fun aSentenceGivesItsWordsScoresAndErrors() {
        val r = parse(0, """{"taskId":"t1","refText":"I like it","overall":80,"fluency":90,"accuracy":85,"integrity":100,
            "wordInfo":[{"type":"normal","refText":"I","score":90,"startTime":0,"endTime":300},{"type":"normal","refText":"like","score":50}]}""")
        assertEquals(listOf("t1", "selrarel", RecordEngineType.kSelrarel), listOf(r.id, r._from, r.from))
        assertEquals(listOf(80, 90, 85, 100), listOf(r.score, r.fluency, r.pronunciation, r.integrity))
        assertEquals(listOf("I", "like"), r.words.map { it.text })
        assertEquals(listOf(2 to 6), r.errSpans())
    }

    @Test
    fun aWordsLiaisonScoreIsItsScoreNotItsReference() {
        // Both values come from the word's rhythm object, so liaisonRef 1 and liaisonScore 77 must
        // stay apart.
        val r = parse(0, """{"refText":"an apple","wordInfo":[{"type":"normal","refText":"an","score":90,"rhythm":{"liaisonRef":1,"liaisonScore":77}}]}""")
        assertEquals(listOf(1, 77), listOf(r.words[0].liaisonRef, r.words[0].liaisonScore))
    }

    @Test
    fun aChapterGivesItsSentencesAndTheirWordsInReadingOrder() {
        val r = parse(1, """{"refText":"I like it. Go.","overall":70,"sentenceInfo":[
            {"refText":"I like it.","score":75,"fluency":{"overall":88},"wordInfo":[{"type":"normal","refText":"I","score":90},
                {"type":"normal","refText":"like","score":40},{"type":"insert","refText":"um"}]},
            {"refText":"Go.","score":90,"fluency":{"overall":70},"wordInfo":[{"type":"normal","refText":"Go","score":95}]}]}""")
        // The input has no top-level fluency, so the 80 asserted here comes from the parser rather
        // than from the JSON.
        assertEquals(listOf(70, 80), listOf(r.score, r.fluency))
        assertEquals(listOf("I like it." to 88, "Go." to 70), r.sentences.map { it.text to it.fluency })
        assertEquals(listOf(0 to 1, 2 to 6, 11 to 13), r.words.map { it.fragment.start to it.fragment.end })
        assertEquals(listOf(2 to 6), r.errSpans())
    }

    @Test
    fun aSentenceWithoutFluencyOrWordsEndsTheParseWithTheSentencesBefore() {
        val good = """{"refText":"Go.","fluency":{"overall":70},"wordInfo":[{"type":"normal","refText":"Go","hypothesis":"Go","score":95}]}"""
        // Types 1 and 9 both stop at a sentence lacking either word entries or fluency. The
        // earlier sentence and the overall score 70 survive.
        for (type in listOf(1, 9)) for (bad in listOf("""{"wordInfo":[]}""", """{"fluency":{"overall":70}}""")) {
            val r = parse(type, """{"overall":70,"sentenceInfo":[$good,$bad]}""")
            assertEquals(listOf(70, 1), listOf(r.score, r.sentences.size))
        }
    }

    @Test
    fun aChapterListsAnOutOfVocabularyWordByItself() {
        val r = parse(1, """{"refText":"I saw Zorp.","sentenceInfo":[{"refText":"I saw Zorp.","fluency":{"overall":80},
            "wordInfo":[{"type":"normal","refText":"saw","score":90},{"type":"oov","refText":"Zorp","score":90}]}]}""")
        assertEquals(listOf("Zorp"), r.vocabularys)
    }

    @Test
    fun alphaGivesThePhonemes() {
        // The (s:1) prefix is removed from the reference text. The ih label is shown as ɪ, with ih
        // kept as originalStr, and the entry with an empty phoneme is dropped.
        val r = parse(8, """{"refText":"(s:1)cat","overall":66,"phonemes":[{"phoneme":"ih","phid":"0","start":10,"end":90,"score":70},{"phoneme":""}]}""")
        assertEquals(listOf("cat"), r.refText)
        assertEquals(66, r.score)
        assertEquals(listOf(listOf("ɪ", "ih", 10, 90, 70)), r.symbols.map { listOf(it.text, it.originalStr, it.start, it.end, it.score) })
    }

    @Test
    fun freedomUsesTheHypothesisAndOpenAnswersTheirAnswers() {
        val r = parse(9, """{"hypothesis":"hello there","sentenceInfo":[{"fluency":{"overall":75},
            "wordInfo":[{"type":"normal","hypothesis":"hello","score":80},{"type":"normal","hypothesis":"there","score":30}]}]}""")
        assertEquals(listOf("hello there"), r.refText)
        assertEquals(listOf("hello", "there"), r.words.map { it.text })
        assertEquals(listOf(6 to 11), r.errSpans())
        // Empty answer texts are left out of refText, and audioUrl gains an .mp3 ending.
        val open = parse(5, """{"overall":55,"audioUrl":"http://a/b","params":{"request":{"params":{"answer":[{"text":"yes"},{"text":""},{"text":"no"}]}}}}""")
        assertEquals(listOf(listOf("yes", "no"), 55, "http://a/b.mp3"), listOf(open.refText, open.score, open.audioUrl))
    }
}
