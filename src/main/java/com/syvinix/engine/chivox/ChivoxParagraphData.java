/*
 * Builds the request body for a paragraph evaluation: the base class gets the app key, and request
 * holds the core type, the reference text wrapped in a RefText, and fixed defaults. Its inner
 * classes are non-static, so they are built only through this object's constructor.
 */
package com.syvinix.engine.chivox;

public class ChivoxParagraphData extends ChivoxDataBase{
    public ParagraphReq request;

    public ChivoxParagraphData(String appKey, String coreType, String text) {
        super(appKey);
        request = new ParagraphReq(coreType, text);
    }

    public class Params {
        public int ext_subitem_rank4 = 0;
    }
    public class RefText {
        public RefText(String lm) {
            this.lm = lm;
        }
        public String lm;
    }
    public class ParagraphReq {
        /**
         * Only coreType and text come from the caller; rubust 0, attachAudioUrl 1, rank 100 and
         * precision 1 are fixed for every request.
         */
        public ParagraphReq(String coreType, String text) {
            this.coreType = coreType;
            this.rubust = 0;
            this.refText = new RefText(text);
            this.attachAudioUrl = 1;
            this.rank = 100;
            this.precision = 1;
            this.client_params = new Params();
        }
        public String coreType;
        public int rubust;
        public RefText refText;
        public int attachAudioUrl;
        public int rank;
        public int precision;
        public Params client_params;
    }
}
