/*
 * Retrofit converter factory that wraps Gson converters. Requests pass straight to Gson, and each
 * response converter is set up from its service method's annotations. For a response, the
 * converter decrypts the body if @Decrypt asks for it. Next it compares the tag with the local one
 * when @CheckRetTag is on. Then it checks the code against the whitelist unless
 * @CheckRetCode(check = false) is set. Only then does it hand the possibly rewritten body to Gson.
 * Failures surface from convert as BadResponseException, InvalidNetworkResponseException or
 * InvalidEncryptedResponseException.
 */
package com.xyz.base.service.svc;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.xyz.base.service.MockManager;
import com.xyz.base.service.R;
import com.xyz.base.utils.EncodeUtil;
import com.xyz.base.utils.L;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public class SvcDecryptConverterFactory extends Converter.Factory {

    /**
     * Codes that validateRetCode accepts. If the resource can't be read this stays empty, and then
     * every response whose code is found is rejected.
     */
    private String[] whiteRetCodes = new String[]{};

    /**
     * One Gson factory supplies the delegate converters for both directions.
     */
    private final GsonConverterFactory gsonConverterFactory;

    public SvcDecryptConverterFactory(Context context){
        gsonConverterFactory = GsonConverterFactory.create();
        // Catching Throwable keeps the factory usable when the string array resource is missing.
        try {
            whiteRetCodes = context.getResources().getStringArray(R.array.white_ret_codes);
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Adds no processing of its own: the wrapper just forwards to Gson's request converter.
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit){
        return new XyzRequestBodyConverter<>(gsonConverterFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit));
    }

    /**
     * Called by Retrofit once per service method. The defaults are no decryption, code check on
     * and tag check off, until an annotation changes them.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // 父路径
        String baseUrl = retrofit.baseUrl().toString();
        // 子路径
        String path = "";
        // 解密方式
        DecryptType mDecryptType = DecryptType.NONE;
        // 是否验证 ret code
        boolean isCheckRetCode = true;
        // 是否验证ret tag
        boolean isCheckRetTag = false;

        // Later annotations of the same kind overwrite earlier results, since each branch just
        // assigns.
        for (Annotation annotation : annotations) {
            String annotationString = annotation.toString();
            String annotationClassName = annotation.annotationType().getName();
            if (annotationClassName.equalsIgnoreCase(GET.class.getName())
                    || annotationClassName.equalsIgnoreCase(POST.class.getName())
                    || annotationClassName.equalsIgnoreCase(PUT.class.getName())
                    || annotationClassName.equalsIgnoreCase(DELETE.class.getName())
                    || annotationClassName.equalsIgnoreCase(Url.class.getName())
            ) {
                // Expects toString of the form @retrofit2.http.GET(value=/json), from which group
                // 1 gives json. If the format differs, path stays empty. The joined url below is
                // only used for logging.
                String pattern = String.format("@%s\\(value=/(.*?)\\)", annotationClassName);
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(annotationString);
                if (m.find()) {
                    path = m.group(1).trim();
                }
            } else if (annotationClassName.equalsIgnoreCase(Decrypt.class.getName())) {
                Decrypt decrypt = ((Decrypt) annotation);
                mDecryptType = decrypt.type();
            } else if(annotationClassName.equalsIgnoreCase(CheckRetCode.class.getName())){
                CheckRetCode checkRedCode_ = ((CheckRetCode) annotation);
                isCheckRetCode = checkRedCode_.check();
            } else if(annotationClassName.equalsIgnoreCase(CheckRetTag.class.getName())){
                CheckRetTag checkRedCode_ = ((CheckRetTag) annotation);
                isCheckRetTag = checkRedCode_.check();
            }
        }

        return new XyzResponseBodyConverter<>(
                gsonConverterFactory.responseBodyConverter(type, annotations, retrofit),
                String.format("%s%s", baseUrl, path),
                mDecryptType,
                isCheckRetCode,
                isCheckRetTag);
    }

    /**
     * 解码
     */
    public class XyzResponseBodyConverter<T> implements Converter<okhttp3.ResponseBody, T> {
        private final String url;
        private final DecryptType decryptType;
        private boolean checkRetCode;
        private boolean checkRetTag;
        /**
         * The Gson converter for the method's return type. It gets the final text only after
         * decryption and checks pass.
         */
        private Converter<ResponseBody, T> delegate;

        /**
         * Logs the endpoint and flags once, when Retrofit creates the converter, not on each
         * response.
         */
        XyzResponseBodyConverter(Converter<ResponseBody, T> delegate, String url, DecryptType decryptType, boolean checkRetCode, boolean checkRetTag) {
            this.delegate = delegate;
            this.url = url;
            this.decryptType = decryptType;
            this.checkRetCode = checkRetCode;
            this.checkRetTag = checkRetTag;

            L.debug("XyzResponseBodyConverter >>> " + url);
            L.debug("XyzResponseBodyConverter >>> decryptType: " + decryptType + ", checkRetCode: " + checkRetCode + ", checkRetTag: " + checkRetTag);
        }

        /**
         * Takes the first "code":"…" anywhere in the text; only a string value with no space after
         * the colon matches. For example, {"code":"0","message":"ok"} gives 0, which passes only
         * if 0 is in the whitelist. With no match it just warns and lets the response through.
         */
        private void validateRetCode(String source) {
            String retCode = "";
            String pattern = "\"code\":\"(.*?)\"";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(source);
            if (m.find()) {
                // A non-empty mock code from MockManager replaces the parsed one. It only takes
                // effect when the body has a code to match.
                if (TextUtils.isEmpty(MockManager.INSTANCE.getMockAuthRetcode())) {
                    retCode = m.group(1).trim();
                } else {
                    retCode = MockManager.INSTANCE.getMockAuthRetcode();
                }

                boolean isWhiteRetCode = false;
                // Stops at the first equal code. With an empty whitelist the loop never runs and
                // the response is rejected.
                for (String code : whiteRetCodes) {
                    isWhiteRetCode = code.equals(retCode);
                    if(isWhiteRetCode) {
                        break;
                    }
                }

                if (!isWhiteRetCode) {
                    // message stays null when the body has no "message":"…", and the exception
                    // gets null.
                    String message = null;
                    String pattern_ = "\"message\":\"(.*?)\"";
                    Pattern r_ = Pattern.compile(pattern_);
                    Matcher m_ = r_.matcher(source);
                    if (m_.find()) {
                        message = m_.group(1).trim();
                    }

                    throw new BadResponseException(retCode, message);
                }
            } else {
                L.warn("codeMatcher not find");
            }
        }


        /**
         * The leading greedy .+ makes the match take the last "tag":"…" on a line that has text on
         * both sides. A mismatch with the local tag throws; no match only warns.
         */
        private void validateRetTag(String source) {
            L.debug("Check ret tag.");
            String pattern = ".+\"tag\":\"(.*?)\".+";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(source);
            if (m.find()) {
                String retTag = m.group(1).trim();
                String localTag = SvcSecInstance.INSTANCE.getTag();
                L.debug("Ret tag >>> " + retTag);
                L.debug("Local tag >>> " + localTag);
                if (!localTag.equals(retTag)) {
                    throw new InvalidNetworkResponseException();
                }
            } else {
                L.warn("tagMatcher not find");
            }
        }


        /**
         * synchronized locks this converter instance, so it only serializes decryption for the
         * same service method. Any failure is logged and turned into null, which convert reports
         * as InvalidEncryptedResponseException.
         */
        private synchronized String decryptBody(DecryptType decryptType, String body) {
            if (decryptType == DecryptType.NONE){
                return body;
            }
            try {
                switch (decryptType) {
                    case COMMON:
                        body = SvcSecInstance.INSTANCE.getSvcSec().decrypt_response(body);
                        break;
                    case DEVICE_RELATED:
                        body = SvcSecInstance.INSTANCE.getSvcSec().decrypt_independent_response(body);
                        break;
                }
            } catch (Throwable e) {
                L.errorFormat("decrypt error for: %s", body);
                e.printStackTrace();
                return null;
            }
            return body;
        }


        /**
         * ResponseBody.string() consumes the stream, so body is read once and reused by every
         * later step. If no step reads it, value goes to Gson untouched.
         */
        @Override
        public T convert(@NonNull okhttp3.ResponseBody value) throws IOException {
            String body = null;
            L.debug("mDecryptType >>> " + decryptType);
            if (decryptType != DecryptType.NONE){
                body = value.string();
                L.debug("Body >>> " + body);
                // Non-Base64 text is rejected before any decryption is tried.
                if (!EncodeUtil.INSTANCE.isBase64(body)) {
                    throw new InvalidNetworkResponseException();
                }
                L.info("DecryptType is " + decryptType);
                long t = System.currentTimeMillis();
                body = decryptBody(decryptType, body);
                L.debugFormat(">>> COST: %dms, DECRYPTED: %s", System.currentTimeMillis() - t, body);
                // Catches both a decryption failure, which gives null, and an empty result.
                if (TextUtils.isEmpty(body)) {
                    throw new InvalidEncryptedResponseException();
                }
            }

            // The tag check runs before the code check, and both see the decrypted text when
            // decryption was requested.
            if (checkRetTag) {
                if (body == null) {
                    body = value.string();
                }
                validateRetTag(body);
            }

            if (checkRetCode) {
                if (body == null) {
                    body = value.string();
                }
                validateRetCode(body);
            }

            if (delegate != null) {
                // 如果请求解码，返回解码后的实体，否则返回原始的实体
                if (body != null) {
                    // The original stream is already consumed, so a new body is built from the
                    // string, keeping the original content type.
                    return delegate.convert(okhttp3.ResponseBody.create(value.contentType(), body));
                }
                return delegate.convert(value);
            }
            L.info("mBodyTConverter is null");
            return null;
        }
    }

    /**
     * Forwards the value to Gson's request converter unchanged, and gives null if no delegate was
     * supplied.
     */
    public class XyzRequestBodyConverter<T> implements Converter<T, RequestBody> {

        private Converter<T, RequestBody> delegate;

        XyzRequestBodyConverter(Converter<T, RequestBody> delegate) {
            this.delegate = delegate;
        }

        @Override
        public RequestBody convert(@NonNull T value) throws IOException {
            if (delegate != null) {
                return delegate.convert(value);
            }
            return null;
        }
    }
}
