/*
 * Catalogue of the SDK's result codes as immutable code-message pairs, grouped by their first two
 * digits: token and network, offline engine, online service, and general. Results are compared by
 * code, because equals and hashCode use only the code. newError derives variants that keep a code
 * but carry their own message, and newErrorString renders a code as JSON text for callers that
 * pass errors as strings.
 */
package com.selrarel.speech_eval_sdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 错误码 <br>
 * 11xxx: token与网络超时, 12xxx: 离线评测, 13xxx: 在线评测, 14xxx: 通用
 */
public class ErrorCodes {
    /**
     * success uses the same text, "00000", that SoeLog and SpeechEvalAuth compare service statuses
     * against.
     */
    public static final ErrorCode success = new ErrorCode("00000", "成功");
    public static final ErrorCode timeout = new ErrorCode("11111", "网络超时");

    /**
     * Token group. createToken reports errTokenError when the answer is not valid JSON or lacks a
     * token. Other failures pass the service's status text through, and that text can be matched
     * against these codes.
     */
    public static final ErrorCode errTokenSignature = new ErrorCode("11011", "token签名错误");
    public static final ErrorCode errTokenAppIdDisabled = new ErrorCode("11012", "appId已停用");
    public static final ErrorCode errTokenAppIdError = new ErrorCode("11013", "appId错误");
    public static final ErrorCode errTokenError = new ErrorCode("11014", "token获取失败");
    public static final ErrorCode errTokenInvalidTime = new ErrorCode("11015", "时间戳无效");

    /**
     * Offline group: 120xx for input checks, then 121xx to 122xx for the licence, model, session,
     * data and result stages of the engine.
     */
    public static final ErrorCode errOfflineParamAbsent = new ErrorCode("12001", "参数缺失");
    public static final ErrorCode errOfflineParam = new ErrorCode("12002", "参数错误");
    public static final ErrorCode errOfflineRefTextContent = new ErrorCode("12003", "refText不能为空");
    public static final ErrorCode errOfflineRefTextTooLong = new ErrorCode("12004", "refText超出长度限制");
    public static final ErrorCode errOfflineWavFile = new ErrorCode("12005", "音频文件不存在或无法读取");
    public static final ErrorCode errTimeout = new ErrorCode("12006", "离线评测结果超时");
    public static final ErrorCode errAudioEmpty = new ErrorCode("12010", "音频为空");
    public static final ErrorCode errAudioTooLong = new ErrorCode("12011", "音频过长");
    public static final ErrorCode errAudioTooShort = new ErrorCode("12012", "音频过短");
    public static final ErrorCode errAudioVolumeTooLow = new ErrorCode("12013", "音量过低");
    /**
     * These three are the only failures SpeechEvalAuth.check returns for a rejected auth code.
     */
    public static final ErrorCode errInvalidAuth = new ErrorCode("12101", "离线授权无效");
    public static final ErrorCode errInvalidTime = new ErrorCode("12102", "离线授权已过期");
    public static final ErrorCode errInvalidMachine = new ErrorCode("12103", "机器码不匹配");
    public static final ErrorCode errInitModel_ModelOrConfigFileDoseNotExist = new ErrorCode("12150", "模型或配置文件不存在");
    public static final ErrorCode errInvalidModel = new ErrorCode("12151", "模型无效");
    public static final ErrorCode errInitModelOutJsonSize = new ErrorCode("12152", "加载模型:输出超长");
    public static final ErrorCode errInternalInitModelParamAbsent = new ErrorCode("12153", "加载模型:参数缺失");
    public static final ErrorCode errInitSessionOutJsonSize = new ErrorCode("12160", "创建句柄:输出超长");
    public static final ErrorCode errInternalInitSessionParamAbsent = new ErrorCode("12161", "创建句柄:参数缺失");
    public static final ErrorCode errInternalInitSessionModelNotLoaded = new ErrorCode("12162", "创建句柄:模型未加载");
    public static final ErrorCode errInternalInitSessionExceedMax = new ErrorCode("12163", "创建句柄:超出最大数量");
    public static final ErrorCode errInitSession_InvalidModel = new ErrorCode("12164", "开始评测:模型无效");
    public static final ErrorCode errInternalResetSessionInvalidMode = new ErrorCode("12170", "开始评测:mode无效");
    public static final ErrorCode errInternalResetSessionOutJsonSize = new ErrorCode("12171", "开始评测:输出超长");
    public static final ErrorCode errInternalResetSessionInvalidParam = new ErrorCode("12172", "开始评测:参数无效");
    public static final ErrorCode errInternalTextEmpty = new ErrorCode("12173", "评测文本为空");
    public static final ErrorCode errInternalTextTooLong = new ErrorCode("12174", "评测文本过长");
    public static final ErrorCode errInternalSetDataOutJsonSize = new ErrorCode("12180", "传输音频:输出超长");
    public static final ErrorCode errInternalSetDataParam = new ErrorCode("12181", "传输音频:参数无效");
    public static final ErrorCode errInternalSetDataErr1 = new ErrorCode("12182", "传输音频:前端处理失败");
    public static final ErrorCode errInternalSetDataErr2 = new ErrorCode("12183", "传输音频:概率计算失败");
    public static final ErrorCode errInternalSetDataMaxS = new ErrorCode("12184", "句子数超出上限");
    public static final ErrorCode errInternalSetDataMaxP = new ErrorCode("12185", "段落数超出上限");
    public static final ErrorCode errInternalGetResultInvalidMode = new ErrorCode("12200", "获取结果:mode无效");
    public static final ErrorCode errInternalGetResultInvalidModeNull = new ErrorCode("12201", "离线语种未初始化");
    public static final ErrorCode errInternalGetResultOutJsonSize = new ErrorCode("12202", "获取结果:输出超长");
    public static final ErrorCode errInternalGetResultParam = new ErrorCode("12203", "获取结果:参数无效");
    public static final ErrorCode errInternalGetResultErr1 = new ErrorCode("12204", "获取结果:前端处理失败");
    public static final ErrorCode errInternalGetResultErr2 = new ErrorCode("12205", "获取结果:概率计算失败");

    /**
     * The online group repeats the offline input checks in 130xx with the same messages, so only
     * the code tells the two apart.
     */
    public static final ErrorCode errOnlineParamAbsent = new ErrorCode("13001", "参数缺失");
    public static final ErrorCode errOnlineParam = new ErrorCode("13002", "参数错误");
    public static final ErrorCode errOnlineParam1 = new ErrorCode("13003", "refText不能为空");
    public static final ErrorCode errOnlineRefTextTooLong = new ErrorCode("13004", "refText超出长度限制");
    public static final ErrorCode errOnlineWavFile = new ErrorCode("13005", "音频文件不存在或无法读取");
    public static final ErrorCode errOnlineTimeout = new ErrorCode("13006", "音频时长超出限制");
    /**
     * createToken and onlineAuth report errNoInternetConnection for any transport failure of their
     * requests, not just for a missing connection.
     */
    public static final ErrorCode errNetwork = new ErrorCode("13010", "网络错误");
    public static final ErrorCode errNoInternetConnection = new ErrorCode("13011", "无网络连接");
    public static final ErrorCode errWsConnFail = new ErrorCode("13012", "连接评测服务失败");
    public static final ErrorCode errWsConnLost = new ErrorCode("13013", "评测连接已断开");
    public static final ErrorCode errWsConnLost1 = new ErrorCode("13014", "评测连接在建立前关闭");
    public static final ErrorCode errResponseTimeout = new ErrorCode("13015", "等待评测结果超时");

    /**
     * General group, used whatever the evaluation mode.
     */
    public static final ErrorCode errLackRecordingPermission = new ErrorCode("14001", "缺少录音权限");
    public static final ErrorCode errInvalidAudioPath = new ErrorCode("14002", "音频保存路径无效");
    public static final ErrorCode errInvokeOrder = new ErrorCode("14003", "调用顺序错误");
    public static final ErrorCode errNoEnoughSpace = new ErrorCode("14004", "存储空间不足");

    /**
     * Keeps base's code and replaces its message, so the result still equals base. For example,
     * newError(errNetwork, "dns") has code 13010 and message dns.
     */
    public static ErrorCode newError(ErrorCode base, String msg) {
        return new ErrorCode(base.getCode(), msg);
    }

    public static ErrorCode newError(String code, String msg) {
        return new ErrorCode(code, msg);
    }

    /**
     * The code is the decimal text of the number. For example, newError(-1, m) gives code "-1",
     * which equals none of the entries above.
     */
    public static ErrorCode newError(int code, String msg) {
        return new ErrorCode(String.valueOf(code), msg);
    }

    /**
     * JSON text {"code","msg"}; a non-null detail is appended to the message as ":detail".
     */
    public static String newErrorString(ErrorCode base, String detail) {
        // For example, errNetwork with detail "dns" gives code 13010 and message 网络错误:dns, while a
        // null detail leaves the message unchanged. The order of the keys in the output text is
        // not fixed.
        Map<String, String> map = new HashMap<>();
        map.put("code", base.getCode());
        map.put("msg", detail == null ? base.getMsg() : base.getMsg() + ":" + detail);
        return new JSONObject(map).toString();
    }

    /**
     * Equal when the codes are equal, whatever the message.
     */
    public static class ErrorCode {
        private final String code;
        private final String msg;

        public ErrorCode(String code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public boolean equals(Object o) {
            // msg plays no part, so the code alone is the identity. hashCode follows the same
            // rule, so ErrorCode values work as map keys and in sets.
            return o instanceof ErrorCode && code.equals(((ErrorCode) o).code);
        }

        @Override
        public int hashCode() {
            return code.hashCode();
        }

        @Override
        public String toString() {
            return "ErrorCode{code=" + code + ", msg=" + msg + "}";
        }
    }
}
