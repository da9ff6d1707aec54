/*
 * Builds the argument map and digest for signing requests and responses. On the request side, a
 * URI, query string, body stream and optional Auth header are merged into one sorted map by
 * extractRequestArguments. On the response side, extractResponseArguments takes the URL, appId,
 * timestamp and body bytes. Each builder's extract() hands its map to a SignBuilder. The caller
 * must then supply the app secret through resolveAppSecret before preSignString or sign runs. The
 * digest is taken over the secret followed by the key=value pairs, joined with & in key order.
 */
package com.obdania.fontaine.sign;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class SignHelper {
    public static final String NAME_APP_ID = "appId";
    public static final String NAME_TIMESTAMP = "timestamp";
    public static final String NAME_BODY = "body";
    public static final String NAME_URL = "url";
    public static final String NAME_HEADER_SIGN = "Sign";
    public static final String NAME_HEADER_APP = "App";

    @SuppressWarnings("unused")
    public static RequestSignArgumentsBuilder prepareRequestSign(String requestURI) {
        return prepareRequestSign().withRequestURI(requestURI);
    }

    /**
     * Starts with no fields set; extract() rejects a missing URI or query string, so both must be
     * supplied before it is called.
     */
    public static RequestSignArgumentsBuilder prepareRequestSign() {
        return new RequestSignArgumentsBuilder();
    }


    @SuppressWarnings("unused")
    public static ResponseSignArgumentsBuilder prepareResponseSign(String requestAppId) {
        return prepareResponseSign().withRequestAppId(requestAppId);
    }

    public static ResponseSignArgumentsBuilder prepareResponseSign() {
        return new ResponseSignArgumentsBuilder();
    }

    private static class RequestSignParams {
        private String requestURI;
        private String queryString;
        private InputStream requestBody;
        private String authHeader;
    }

    /**
     * Collects request inputs in any order; nothing is checked until extract() runs.
     */
    public static class RequestSignArgumentsBuilder {
        private final RequestSignParams params = new RequestSignParams();

        private RequestSignArgumentsBuilder() {
        }

        public RequestSignArgumentsBuilder withRequestURI(String requestURI) {
            params.requestURI = requestURI;
            return this;
        }

        public RequestSignArgumentsBuilder withQueryString(String queryString) {
            params.queryString = queryString;
            return this;
        }

        public RequestSignArgumentsBuilder withBody(InputStream bodyInputStream) {
            params.requestBody = bodyInputStream;
            return this;
        }

        /**
         * The getter is called at once with the Auth header name, so it must be able to read
         * headers when this is invoked; an empty or null result leaves the user token out of the
         * signature.
         */
        public RequestSignArgumentsBuilder withRequestHeaderSupply(Function<String, String> headerGetter) {
            params.authHeader = headerGetter.apply(UserTokenHeaderHelper.HEADER_NAME_AUTH);
            return this;
        }

        public SignBuilder extract() {
            TreeMap<String, String> arguments
                    = extractRequestArguments(params.requestURI, params.queryString, params.requestBody, params.authHeader);
            return new SignBuilder(arguments);
        }
    }

    private static class ResponseSignParams {
        private String requestURI;
        private String requestAppId;
        private byte[] responseBody;
        private Long requestTimestamp;
    }

    /**
     * Collects response inputs; appId and timestamp are mandatory at extract() time, while URL and
     * body may stay null.
     */
    public static class ResponseSignArgumentsBuilder {
        private final ResponseSignParams params = new ResponseSignParams();

        private ResponseSignArgumentsBuilder() {
        }

        public ResponseSignArgumentsBuilder withRequestAppId(String appId) {
            params.requestAppId = appId;
            return this;
        }

        public ResponseSignArgumentsBuilder withRequestURI(String requestURI) {
            params.requestURI = requestURI;
            return this;
        }

        public ResponseSignArgumentsBuilder withBody(byte[] bodyBytes) {
            params.responseBody = bodyBytes;
            return this;
        }

        public ResponseSignArgumentsBuilder withRequestTimestamp(Long timestamp) {
            params.requestTimestamp = timestamp;
            return this;
        }

        public SignBuilder extract() {
            TreeMap<String, String> arguments
                    = extractResponseArguments(params.requestURI, params.requestAppId, params.requestTimestamp, params.responseBody);
            return new SignBuilder(arguments);
        }

        @Override
        public String toString() {
            // The body is shown as a list of byte values, for example [104, 105] for "hi", not as
            // decoded text.
            return "ResponseSignArgumentsBuilder{" +
                    "appId=" + params.requestAppId +
                    ", timestamp=" + params.requestTimestamp +
                    ", body=" + Arrays.toString(params.responseBody) +
                    '}';
        }
    }

    /**
     * Holds one extracted argument map plus the secret. The map is never modified here, so several
     * signs with different algorithms give consistent results.
     */
    public static class SignBuilder {
        private final TreeMap<String, String> arguments;
        private String appId;
        private String appSecret;

        private SignBuilder(TreeMap<String, String> arguments) {
            this.arguments = arguments;
        }

        /**
         * The value is cached only when found; while the argument is absent every call looks it up
         * again and returns null.
         */
        public String appId() {
            if (null == appId)
                appId = argument(NAME_APP_ID);
            return appId;
        }

        @SuppressWarnings("WeakerAccess")
        public String argument(String name) {
            return arguments.get(name);
        }

        @SuppressWarnings("WeakerAccess")
        public Long timestamp() {
            String raw = argument(NAME_TIMESTAMP);
            if (null == raw || raw.isEmpty())
                return null;
            try {
                return Long.parseLong(raw);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public SignBuilder resolveAppSecret(Function<String, String> secretGetter) {
            // The getter receives the appId argument, which may be null if the query carried none.
            appSecret = secretGetter.apply(appId());
            return this;
        }

        public SignBuilder resolveAppSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * Requires a secret from resolveAppSecret, otherwise IllegalArgumentException. The secret
         * is prepended with no separator, so {appId=a, timestamp=1, url=/x} with secret "s" gives
         * "sappId=a&timestamp=1&url=/x".
         */
        public String preSignString() {
            if (null == appSecret)
                throw new IllegalArgumentException("App Secret required.");

            StringBuilder sb = new StringBuilder();
            // TreeMap iteration yields keys in natural String order, so the string does not depend
            // on the order in which parameters arrived.
            arguments.forEach((key, value) -> {
                if (sb.length() > 0)
                    sb.append("&");
                sb.append(key).append("=").append(value);
            });

            return appSecret + sb;
        }

        @SuppressWarnings("WeakerAccess")
        public String sign(String algorithm) {
            String preSign = preSignString();
            byte[] data = DigestUtils.digest(algorithm, preSign.getBytes(DigestUtils.CHARSET));
            return DigestUtils.bytesToHexString(data);
        }

        public String signWithMd5() {
            return sign("MD5");
        }

        public String signWithSHA1() {
            return sign("SHA-1");
        }
    }

    /**
     * 提取用于生成签名的参数
     *
     * @param requestURI  请求的 URI，不应该带有任何参数
     * @param queryString 请求的查询参数，不能为空
     * @param body        请求的内容，可以为空
     * @param authHeader  用户认证数据，标准格式为 ${BASE64(userId=xxx&token=xxx)}，为空则不加入到签名
     * @return Server 端应该使用 SignBuilder 构造器完成后续生成签名流程。
     */
    public static TreeMap<String, String> extractRequestArguments(String requestURI,
                                                                  String queryString,
                                                                  InputStream body,
                                                                  String authHeader) {
        // Only the URI and query string are checked up front; the body stream is passed on to
        // DigestUtils.copyToString as given.
        if (null == requestURI || requestURI.isEmpty())
            throw new IllegalArgumentException("requestURI is required.");
        if (null == queryString || queryString.isEmpty())
            throw new IllegalArgumentException("Query String required. Which contains at least AppId and Timestamp.");

        // 当出现相同 Key 的取值时，此结构会合并多个值。
        final TreeMap<String, Set<String>> paramsContainer = new TreeMap<>();
        // Values per key are held in a TreeSet, so duplicates collapse and the rest are sorted.
        // For example, tag=b&tag=a&tag=b ends up as {a, b}.
        final Function<String, Set<String>> newValueSet = s -> {
            Set<String> set = new TreeSet<>();
            set.add(s);
            return set;
        };
        final BiConsumer<String, String> putValue = (key, value) -> paramsContainer.compute(key, (k, set) -> {
            if (null == set) {
                return newValueSet.apply(value);
            }
            set.add(value);
            return set;
        });

        // The URI is stored under "url", so a query parameter named url merges with it instead of
        // replacing it.
        putValue.accept(NAME_URL, requestURI);

        String[] queryPairs = queryString.split("&");
        for (String kv : queryPairs) {
            // Pairs with no '=' or with an empty key (sp <= 0) are skipped. For "a=1&b&=2", only
            // a=1 is kept.
            int sp = kv.indexOf("=");
            if (sp > 0) {
                String key = kv.substring(0, sp);
                String value = kv.substring(sp + 1);
                // An empty value is still recorded here, but it is dropped during the final join
                // unless the same key also has a non-empty value.
                if (!value.isEmpty()) {  // 值不能为空，否则它将不参与到验签过程。
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException("UnsupportedEncoding at query value: " + value, e);
                    }
                }
                putValue.accept(key, value);
            }
        }

        String bodyContent = null;
        try {
            bodyContent = DigestUtils.copyToString(body, DigestUtils.CHARSET);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read body stream.", e);
        }
        // An empty body adds no "body" key, so it signs exactly like a request without a body.
        if (!bodyContent.isEmpty()) {
            putValue.accept(NAME_BODY, bodyContent);
        }

        if (null != authHeader && !authHeader.isEmpty()) {
            // When a non-empty header cannot be decoded into both userId and token, the whole
            // extraction fails instead of signing without it.
            Map.Entry<Integer, String> userToken = UserTokenHeaderHelper.decode(authHeader);
            if (null == userToken) {
                throw new IllegalArgumentException("Header " + UserTokenHeaderHelper.HEADER_NAME_AUTH + " has error format: " + authHeader);
            }
            putValue.accept(UserTokenHeaderHelper.NAME_USER_ID, userToken.getKey().toString());
            putValue.accept(UserTokenHeaderHelper.NAME_TOKEN, userToken.getValue());
        }

        TreeMap<String, String> result = new TreeMap<>();
        // The values of each key are concatenated in sorted order without a separator, so {a, b}
        // becomes "ab". Keys whose values are all empty are left out entirely.
        paramsContainer.forEach((key, values) -> {
            StringBuilder joined = new StringBuilder();
            for (String val : values) {  // 同一 Key 的多个值按顺序直接拼接。
                joined.append(val);
            }
            if (joined.length() > 0)
                result.put(key, joined.toString());
        });
        return result;
    }

    /**
     * body 参数是可选的。
     */
    public static TreeMap<String, String> extractResponseArguments(String requestURI,
                                                                   String appId,
                                                                   Long timestamp,
                                                                   byte[] body) {
        // Unlike the request path, appId and timestamp are passed in directly here rather than
        // parsed from a query string.
        if (null == appId || appId.isEmpty())
            throw new IllegalArgumentException("AppId is required.");

        if (null == timestamp)
            throw new IllegalArgumentException("Timestamp required. Which from request query string.");

        TreeMap<String, String> result = new TreeMap<>();
        if (null != requestURI && !requestURI.isEmpty()) {
            result.put(NAME_URL, requestURI);
        }
        // The body is decoded with the same charset that preSignString later uses to encode, so
        // the bytes signed match the text.
        if (null != body && body.length > 0) {
            String bodyContent = new String(body, DigestUtils.CHARSET);
            result.put(NAME_BODY, bodyContent);
        }
        result.put(NAME_APP_ID, appId);
        result.put(NAME_TIMESTAMP, timestamp.toString());
        return result;
    }

}
