/*
 * Sends a byte stream as a hand-written HTTP/1.1 POST over a raw socket and returns the JSON
 * object found in the reply. The factory methods choose the socket strategy: a plain socket, or
 * TLS through SslHelper with a pinning trust manager. A plain client starts with the
 * NO_PORT_NUMBER sentinel until setPort supplies a port. Each streamData or isEndpointReachable
 * call opens and closes its own socket.
 */
package biz.brarorex.extdevice.client;

import com.sun.net.ssl.SSLContext;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class RestConnectionClient
{
  /**
   * Sentinel for "no port set"; hasPortNumber compares against it.
   */
  private static final int NO_PORT_NUMBER = -1;
  private final static Logger logger = Logger.getLogger( RestConnectionClient.class );

  private static final String restBaseUrl = "/rpc/api/rest/";

  private final String host;
  /**
   * Not final, since it can be set after construction; getPort, setPort and hasPortNumber
   * synchronize on this client.
   */
  private int port;
  private final int timeoutMs;
  private final SocketFactory socketFactory;

  /**
   * A port must be set through setPort before connecting, since Socket rejects -1 as a port.
   */
  public static RestConnectionClient createHttpClient( String host, int timeoutMs )
  {
    return new RestConnectionClient( host, NO_PORT_NUMBER, timeoutMs, new HttpSocketFactory() );
  }

  public static RestConnectionClient createHttpsClient( String host, int port, int timeoutMs
    , String sslProtocol, SslHelper.PinningTrustManager trustManager )
  {
    SocketFactory socketFactory = new HttpsSocketFactory( sslProtocol, trustManager );
    return new RestConnectionClient( host, port, timeoutMs, socketFactory );
  }

  private RestConnectionClient( String host, int port, int timeoutMs, SocketFactory socketFactory )
  {
    this.host = host;
    this.port = port;
    this.timeoutMs = timeoutMs;
    this.socketFactory = socketFactory;
  }

  /**
   * Reachable means a socket could be created; it is closed right away, and any IOException gives
   * false.
   */
  public boolean isEndpointReachable()
  {
    logger.debug( "Testing endpoint " + this.host + ":" + this.port );

    Socket socket = null;
    try
    {
      socket = this.socketFactory.create( this.host, this.port, this.timeoutMs );
      logger.debug( "Endpoint reached successfully" );
      return true;
    }
    catch ( IOException e )
    {
      logger.error( "Unable to reach endpoint. " + e.getMessage(), e );
    }
    finally
    {
      if ( socket != null )
      {
        try
        {
          socket.close();
        }
        catch ( IOException e )
        {
          logger.error( "Unable to close socket", e );
        }
      }
    }

    return false;
  }

  public synchronized int getPort()
  {
    return this.port;
  }

  public synchronized void setPort( int port )
  {
    this.port = port;
  }

  public synchronized boolean hasPortNumber()
  {
    return this.port != NO_PORT_NUMBER;
  }

  public Socket createSocket() throws IOException
  {
    return this.socketFactory.create( this.host, this.port, this.timeoutMs );
  }

  public JSONObject streamData( String restService, InputStream data, long length )
    throws IOException
  {
    Socket socket = null;
    try
    {
      socket = createSocket();
      logger.debug( "streaming data on socket=" + socket );

      OutputStream out = new BufferedOutputStream( socket.getOutputStream() );
      OutputStreamWriter writer = new OutputStreamWriter( out );
      try
      {
        // The writer is flushed before the body so the header text lands in the shared buffered
        // stream ahead of the raw bytes.
        writer.write( "POST " + RestConnectionClient.restBaseUrl + restService + " HTTP/1.1\r\n" );
        writer.write( "User-Agent: OuchSync v0.0.1\r\n" );
        // The header uses the caller's length, not the bytes actually copied, so it must match the
        // stream's real size.
        writer.write( "Content-Length: " + length + "\r\n" );
        writer.write( "Content-Type: application/octet-stream\r\n" );
        writer.write( "Accept: application/json\r\n" );
        writer.write( "Host: " + this.host + ":" + this.port + "\r\n" );
        writer.write( "\r\n" );
        writer.flush();

        logger.debug( "stream writing..." );
        byte[] buffer = new byte[ 1024 ];
        int total = 0;
        int count;
        // Copies until read returns -1.
        while ( ( count = data.read( buffer ) ) >= 0 )
        {
          out.write( buffer, 0, count );
          total += count;
        }
        out.flush();
        logger.debug( "stream wrote " + total + " bytes" );

        BufferedReader response = new BufferedReader( new InputStreamReader( socket
          .getInputStream() ) );
        try
        {
          JSONObject result = null;
          // Every reply line, status and headers included, is tried as JSON. The first object with
          // a "success" key is returned; if the stream ends first, the last parsed object or null
          // comes back. Reads wait at most timeoutMs each.
          while ( true )
          {
            String line = response.readLine();
            if ( line != null )
            {
              try
              {
                // try to parse the line as the JSON response
                result = new JSONObject( line );
              }
              catch ( JSONException e )
              {
                // line was not JSON, skip it
              }
            }
            if ( line == null
              || ( result != null && result.has( "success" ) ) )
            {
              return result;
            }
          }
        }
        finally
        {
          response.close();
        }
      }
      finally
      {
        writer.close();
      }
    }
    finally
    {
      // Closing the socket after the reader and writer also releases its streams if an earlier
      // close threw.
      if ( socket != null )
      {
        socket.close();
      }
    }
  }

  private interface SocketFactory
  {
    Socket create( String host, int port, int timeoutMs ) throws IOException;
  }

  private static class HttpSocketFactory implements SocketFactory
  {
    public Socket create( String host, int port, int timeoutMs ) throws IOException
    {
      Socket socket = new Socket( host, port );
      // SO_TIMEOUT is set after connecting and bounds each blocking read.
      socket.setSoTimeout( timeoutMs );

      return socket;
    }
  }

  private static class HttpsSocketFactory implements SocketFactory
  {
    private final String sslProtocol;
    private final SslHelper.PinningTrustManager trustManager;

    public HttpsSocketFactory( String sslProtocol,
                               SslHelper.PinningTrustManager trustManager )
    {
      this.sslProtocol = sslProtocol;
      this.trustManager = trustManager;
    }

    public Socket create( String host, int port, int timeoutMs ) throws IOException
    {
      // A fresh SSLContext is built on each call from the protocol name and the pinning trust
      // manager.
      SSLContext sslContext = SslHelper.getSSLContext( this.sslProtocol, this.trustManager );

      SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      Socket socket = sslSocketFactory.createSocket( host, port );
      socket.setSoTimeout( timeoutMs );

      return socket;
    }
  }
}
