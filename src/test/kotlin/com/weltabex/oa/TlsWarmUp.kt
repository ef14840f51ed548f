package com.weltabex.oa

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import javax.net.ssl.SSLContext

/**
 * Surefire listener: initialises the JDK's TLS classes before any Robolectric sandbox installs
 * Conscrypt as the first JCA provider. Otherwise sun.security.ssl.NamedGroup's static init asks
 * the first "EC" AlgorithmParameters (Conscrypt's) for binary-field curves, gets an
 * InvalidParameterException, and SunJSSE (e.g. an in-JVM HttpsServer) is broken for the whole JVM.
 */
class TlsWarmUp : RunListener() {
    override fun testRunStarted(description: Description?) {
        SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, null, null) }.createSSLEngine()
    }
}
