package io.openim.android.ouicore.net.RXRetrofit.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Retrofit method whose response must arrive unencoded: the business client sends
 * "Accept-Encoding: identity", so OkHttp adds no gzip and the body's length is the file's length.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IdentityEncoding {
}
