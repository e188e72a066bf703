package biz.brarorex.pcng.util;

/**
 * Empty helper class belonging to TrustAllSSLSocketFactory.
 */
class TrustAllSSLSocketFactoryCallback
{

}
