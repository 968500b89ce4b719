package eye.transfer;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;
import eye.util.Interupt;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.yaml.snakeyaml.util.UriEncoder;

/**
 * An all purpose download service.
 * You can set up services automatically as globals or on demand. 
 * As an on demand service, you can pass in a cachKey which helps keep files separate from other services
 */
public class FetchService extends EyeService {

   static class FileDownloadResponseHandler implements ResponseHandler< File> {

      private final File target;
      private String requestUrl;
      
      public FileDownloadResponseHandler( File target, String requestUrl) {
         this.target = target;
         this.requestUrl = requestUrl;
      }

      @Override
      public File handleResponse( HttpResponse response) throws ClientProtocolException, IOException {
         int statusCode = response.getStatusLine().getStatusCode();
         // A non-200 response never writes the target file. Its body is only read to build the
         // error message.
         if( statusCode != HttpStatus.SC_OK) {
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
               throw new FileUtil.NotFoundException( requestUrl + " not found");
            } else {
               String content = InputStreamUtil.toString( response.getEntity().getContent()).trim();
               throw new RuntimeException( "Failed with HTTP error code : " + statusCode + " using " + requestUrl + " content " + content);
            }
         }
         InputStream source = response.getEntity().getContent();
         FileUtils.copyInputStreamToFile( source, target);

         return target;
      }
   }

   private static String EXPECTED_USER_EXCEPTION_ON_GET_KEY = "USER_EXCEPTION_ON_GET:";
   
   /** Return the shared instance of the service. */
   public static FetchService get() {
      return ServiceUtil.reqService( FetchService.class);
   }
   
   /**
    * Shared instances use "fetch". One-off instances keep their cached files under their own key.
    */
   private String cacheKey = "fetch";
   private CloseableHttpClient client = null;

   /** Global shared service */
   public FetchService() {
      setGlobalService( true);
   }

   /** One off requested service */
   public FetchService( String cacheKey) {
      this.cacheKey = cacheKey;
   }
   
   /** See if the fetch value is cached for url */
   public String checkCache( String fetch, Date lastValid, int minLength) {
      ServiceUtil.checkWait();
      String value;
      try {
         DiskCacheService cache = DiskCacheService.get();
         value = cache.get( cacheKey, fetch, lastValid, minLength); 
      } catch( Throwable e) {
         if (ExceptionUtil.isInterupt( e)) {
            throw ExceptionUtil.wrap( e);
         }
         Log.severe( e);
         return null;
      }
      checkForSavedException( value);
      return value;
   }

   /** Handle a delete endpoint */
   public String delete( String path){
      HttpDelete request = new HttpDelete( path);
      return doConnect( request);
   }
   
   /** GET endpoint, where the path includes the end point and any arguments in the url format. Return to page */
   public String get( String path) {
      HttpGet request = new HttpGet( path);
      return doConnect( request);
   }

   /** GET endpoint, where the path is a base url which needs the key value string arguments added on */
   public String get( String path, Object... args) {
      // Args alternate key, value. An odd count throws on args[i + 1]. Path must not already hold
      // a query. Keys are not encoded. In values, & and = are escaped, so "q", "x&y" gives
      // "?q=x%26y".
      for( int i = 0; i < args.length; i += 2) {
         if( i == 0) {
            path += "?";
         } else {
            path += "&";
         }
         path += "" + args[ i] + "=" + UriEncoder.encode( ObjectUtil.format( args[ i + 1])).replace( "&", "%26").replace( "=", "%3D");
      }
      return get( path);
   }

   /** GET endpoint, where the path includes the end point and any arguments in the url format. Return bytes. */
   public byte[] getBytes( String url) {
      HttpGet request = new HttpGet( url);
      return (byte[]) executeRequest( request, false);
   }

   /** Get a url through with the fetch service and put results in the cache. */
   public String getCached( String fetch) {
      return getCached( fetch, null);
   }

   /** Try to get the url from the cache if not old. Otherwise go the fresh with fetch. */
   public String getCached( String fetch, Date lastValid) {
      String value = checkCache( fetch, lastValid, 0);
      if( value == null) {
         value = get( fetch);
         putCache( fetch, value);
      } else {
         checkForSavedException( value);
      }
      return value;
   }

   /** Return the cache file for the url. */
   public File getCachedFile( String url) {
      DiskCacheService cache = DiskCacheService.get();
      return cache.getFile( cacheKey, url);
   }

   /**
    * Looks in cached files for url earlied then invalidDate.
    *  
    * If it's still valid and over minLength chars return it.
    * 
    * Otherwise request it via fetch and return and save result as long as it is over minLength.
    * 
    * Throw user exception if could not be fetched. 
    * Note if anything exception is thrown we default to any cached value.
    * 
    * @param useAnyCachedOnFailure fall back to a stale cached value if fetching fails
    */
   public String getCachedFrom( String url, int minLength, Date invalidateDate, boolean useAnyCachedOnFailure) {
      String value = checkCache( url, invalidateDate, minLength);
      if( value != null && value.length() >= minLength) {
         return value;
      } else {
         config( "Could not find " + url + " in cache");

         try {
            value = get( url);
            if( value == null) {
               throw new UserException( "Fetched " + url + " was not found", false);
            } else if( value.length() < minLength) {
               throw new UserException( "Fetched " + url + " did not have length " + minLength
                     + ". Instead in started with:" + StringUtil.cutOff( value, 40), false);
            }
            // Failing to store the fetched value must not lose a good result.
            try {
               putCache( url, value);
            } catch( Throwable e) {
               // Don't fail if this part doesn't work
               Log.severe( e);
            }
            return value;
            
         } catch( Throwable e) {
            // Interrupts and Errors skip the stale-cache fallback and are rethrown unchanged.
            if( ExceptionUtil.isInterupt( e) || e instanceof Error) {
               throw e;
            }
            
            if( useAnyCachedOnFailure) {
               // look in cache for any file
               String staleValue = checkCache( url, null, minLength);
               if( staleValue != null) {
                  if( staleValue.length() >= minLength) {
                     ServiceEnv.adminReport( "WARNING: Using stale value for " + url + " because of error: "
                           + ExceptionUtil.getMessage( e));
                     return staleValue;
                  }
                  Log.severe( "How did we save " + url + " with  value with less then length:" + minLength);
               }
            }
            // UserExceptions, and runtime errors whose message already names the url, keep their
            // own message. Everything else is wrapped with up to 100 chars of the value.
            if( e instanceof UserException) {
               throw e;
            } else if( e instanceof RuntimeException && e.getMessage() != null && e.getMessage().contains( url)) {
               throw (RuntimeException) e;
            }
            throw new IllegalStateException( "When asking for " + url + " got " + StringUtil.cutOff( value, 100), e);
         }
      }
   }
   
   /** Get the value cached since yesterday, or fetch it fresh */
   public String getCachedToday( String fetch) {
      // Three chars minimum, and a stale copy is used if fetching fails.
      return getCachedToday( fetch, 3, true);
   }
   
   /**
    * Looks in cached files for url earlier then yesterday.
    *  
    * If it's still valid and over minLength chars return it.
    * Otherwise request it via fetch and return and save result as long as it is over minLength.
    * Throw user exception if could not be fetched.
    * @param useAnyCachedOnFailure fall back to a stale cached value if fetching fails
    */
   public String getCachedToday( String url, int minLength, boolean useAnyCachedOnFailure) {
      return getCachedFrom( url, minLength, DateUtil.getYesterday(), useAnyCachedOnFailure);
   }

   /** Get cached today, passing any failure to the given handler before rethrowing it */
   public String getCachedToday( String fetch, Thread.UncaughtExceptionHandler handler) {
      try {
         return getCachedToday( fetch);
      } catch ( RuntimeException ex) {
         // The handler is notified, then the same exception is still thrown to the caller.
         handler.uncaughtException( Thread.currentThread(), ex);
         throw ex;
      }
   }

   public Document getDoc( String path) {
      return Jsoup.parse( get( path));
   }
   
   /** Get url cached for today and parse the result as html. */
   public Document getDocCachedToday( String url) {
      // Pages shorter than 40 chars are treated as failed fetches.
      String value = getCachedToday( url, 40, true);
      return Jsoup.parse( value);
   }

   /** Fetch contents of url and save to file */
   public File getFile( String url, String dest) {
      // Bypasses executeRequest, so downloads are not registered and are never retried after a
      // client reset.
      prepareClient();
      try {
         return client.execute( new HttpGet( url), new FileDownloadResponseHandler( new File( dest), url));
      } catch( IOException e) {
         throw ExceptionUtil.wrap( e);
      }
   }

   /** get url as an html document */
   public Document getHtml( String url) {
      return Jsoup.parse( get( url));
   }

   /** Get url cached for today and load the result as a record */
   public EyeRecord getRecordCachedToday( String url, int minLength) {
      String value = getCachedToday( url, minLength, true);
      return EyeRecord.load( value);
   }

   /** return true if url in cache */
   public boolean isUrlCached( String url, Date invalidFrom) {
      // A url cached with a saved user exception throws that exception instead of returning true.
      String value = checkCache( url, invalidFrom, 0);
      return value != null;
   }

   /** POST endpoint, where the path includes the end point and any arguments in the url format. Return to page */
   public String post( String path) {
      HttpPost request = new HttpPost( path);
      return doConnect( request);
   }
  
   /** POST to the path with the args added to the url */
   public String post( String path, Map<String,String> args) {
      String uri = computePath( path, args);
      HttpPost post = new HttpPost( uri);
      return doConnect( post);
   }

   /** POST endpoint, where the params are key value pairs sent as a form body. Return to page */
   public String post( String path, String... params) {
      HttpPost post = new HttpPost( path);
      ArrayList<NameValuePair> postParameters = new ArrayList<>();
      // Params alternate name, value and are sent as a UTF-8 form body. An odd count throws.
      for( int i = 0; i < params.length; i += 2) {
         postParameters.add( new BasicNameValuePair( params[ i], params[ i + 1]));
      }
      try {
         post.setEntity( new UrlEncodedFormEntity( postParameters, "UTF-8"));
      } catch( UnsupportedEncodingException e) {
         throw ExceptionUtil.wrap( e);
      }
      
      return doConnect( post);
   }

   /** Make sure client is set up. Return true if reusing an existing client. */
   public boolean prepareClient() {
      // Returns whether a client existed before this call; executeRequest uses that to decide
      // whether a failure warrants a reset.
      ServiceUtil.checkWait();
      checkForClose();
      boolean wasConnected = client != null;
      ensureClient();
      return wasConnected;
   }
   
   /** Add page content for url to the cache. */
   public void putCache( String url, String value) {
      DiskCacheService cache = DiskCacheService.get();
      cache.put( cacheKey, url, value); 
   }

   /** Add an expected exception to the cache */
   public void putUserExceptionForUrl( String url, String message) {
      // Later cached lookups of this url throw a UserException with this message instead of
      // fetching.
      putCache( url, EXPECTED_USER_EXCEPTION_ON_GET_KEY + message);
      
   }
   
   /** Close the client so that later requests fail on the connection */
   public void testCreatingClientError() {
      // The field stays non-null, so the next request reuses the closed client and goes through
      // the reset-and-retry path.
      try {
         client.close();
      } catch( IOException e) {
         throw ExceptionUtil.wrap( e);
      }
   }

   public void testHelperSaveUrlOn( String url, Date modifiedDate, String content) {
      File file = DiskCacheService.get().put( cacheKey, url, content);
      // Backdating the file lets tests check how lastValid treats older cache entries.
      file.setLastModified( modifiedDate.getTime());
   }
   
   
   @Override
   protected void init() {
      // nothing
   }

   protected void closeRequest( HttpRequestBase request, BufferedReader responseBody, CloseableHttpResponse response) {
      // Unregisters the call before closing, so it happens even if closing fails.
      HttpRequestRegistry.removeCall();

      try {
         if( responseBody != null) {
            responseBody.close();
         }
         if( response != null) {
            response.close();
         }
         request.releaseConnection();
      } catch( Throwable e) {
         // Would not want exceptions here to overwrite the reason request failed
         Log.warning( "While closing a call to " + request.getURI(), e);
      }
   }
   
   @Override
   protected void doClose() {
      super.doClose();
      if (client != null) {
         try {
            client.close();
         } catch( Throwable e) {
            Log.info( e, "control.flow");
         }
         // Clearing the field lets ensureClient build a fresh client on the next request.
         client = null;
      }
   }

   protected final Object executeRequest( HttpRequestBase request, boolean returnString) {
      return executeRequest( request, returnString, false);
   }

   /**
    * Returns the response as a String, or as byte[] if returnString is false.
    * On failure the client is reset and the request retried once.
    */
   protected Object executeRequest( HttpRequestBase request, boolean returnString, boolean alreadyTriedReset) {
      boolean wasConnected = prepareClient();
      int clientHash = client.hashCode();
      
      BufferedReader responseBody = null;
      CloseableHttpResponse response = null;
      boolean statusFailed = false;
      try {
         HttpRequestRegistry.addCall( request);
         response = client.execute( request);
         // The reader is kept only so that closeRequest can close the response stream.
         responseBody = new BufferedReader( new InputStreamReader( response.getEntity().getContent()));
         Object content;
         if( returnString) {
            // The body is read before the status check so that error messages can include it.
            content = InputStreamUtil.toString( response.getEntity().getContent(), true).trim();
         } else {
            content = InputStreamUtil.getBytesFromInputStream( response.getEntity().getContent());
         }
         int statusCode = response.getStatusLine().getStatusCode();
         if( statusCode != HttpStatus.SC_OK) {
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
               throw new FileUtil.NotFoundException( request.getURI() + " not found");           
            } else if( statusCode == HttpStatus.SC_BAD_REQUEST) {
               throw new FileUtil.NotFoundException( request.getURI() + " was not accepted:" + content);
            }
            // Marks the error below as a server status, not a connection failure, so the catch
            // block does not retry it.
            statusFailed = true;
            throw new RuntimeException( "Failed with HTTP error code : " + statusCode + " using " + request.getURI() + ":\n" + content);
         }
         closeRequest( request, responseBody, response);
         return content;
         
      } catch( Throwable e) {
         // Closing comes before any retry so the registry entry and connection of this attempt are
         // released first.
         closeRequest( request, responseBody, response);
         // HTTP 404, HTTP 400 and other non-200 statuses are final answers from the server, so
         // they are rethrown here and never cause a client reset.
         if( e instanceof FileUtil.NotFoundException || statusFailed) {
            throw ExceptionUtil.wrap( e);
         } else if( e instanceof RequestAbortedException) {
            throw ExceptionUtil.wrap( e); // user clicked red stop
         } else if( clientHash != client.hashCode()) {
            Log.info( "Resubmitting request as client was already replaced");
            return executeRequest( request, returnString, true);
         } else if( (wasConnected || StringUtil.safeContains( e.getMessage(), "Connection pool shut down"))
               && !alreadyTriedReset) {
            checkInternetConnection( request, e);
            info( "resetting client " + request.getURI() + " because of " + e.getClass().getSimpleName() + ":" + e.getMessage());
            releaseClient();
            return executeRequest( request, returnString, true); // Try one time to reconnect
         } else {
            throw ExceptionUtil.wrap( e);
         }
      }
   }

   /**
    * Cached values starting with the prefix replay a stored UserException instead of being
    * returned as page content.
    */
   private void checkForSavedException( String value) {
      if( value != null && value.startsWith( EXPECTED_USER_EXCEPTION_ON_GET_KEY)) {
         throw new UserException( StringUtil.substringAfter( value, EXPECTED_USER_EXCEPTION_ON_GET_KEY), false);
      }
   }

   /** Probe a known site and throw a UserException if the internet connection seems to be down */
   private void checkInternetConnection( HttpRequestBase request, Throwable e) {
      try {
         // The probe passes alreadyTriedReset as true, so a failing probe never resets the client
         // or probes again. A body under 40 characters counts as no connection.
         String result = (String)executeRequest( new HttpGet( "http://www.yahoo.com"), true, true);
         if( result.length() < 40) {
            throw new UserException( "Sorry, something has gone wrong with your internet connection or our ability to access it."
                  , false);
         }
      } catch ( Throwable t) {
         if (isClosed()) {
            throw new Interupt( t);
         }
         if (t instanceof UserException) {
            throw (UserException) t;
         }
      }
   }

   /** For creating a post */
   private String computePath( String path, Map<String,String> args) {
      boolean first = true;
      StringBuilder accum = new StringBuilder();
      accum.append( path);
      if (args != null) {
         // Parameter order follows the map's iteration order. With null args the path is returned
         // unchanged.
         for( Map.Entry<String, String> arg : args.entrySet()) {
            if( first) {
               accum.append( "?");
               first = false;
            } else {
               accum.append( "&");
            }
            
            try {
               accum.append( arg.getKey() + "=" + URLEncoder.encode( arg.getValue(), "utf-8"));
            } catch( UnsupportedEncodingException e) {
               throw ExceptionUtil.wrap( e);
            }
         }
      }
      return accum.toString();
   }

   private String doConnect( HttpRequestBase request) {
      return (String) executeRequest( request, true);
   }

   /** Make sure client is set up */
   private void ensureClient() {
      if( client == null) {
         HttpClientBuilder builder = HttpClientBuilder.create();
         // A pooling manager lets concurrent requests share this one client.
         builder.setConnectionManager( new PoolingHttpClientConnectionManager());
         builder.setUserAgent( "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");
         builder.setDefaultRequestConfig( RequestConfig.custom().setCookieSpec( CookieSpecs.STANDARD).build());
         // Follows redirects for POST and DELETE as well as GET and HEAD.
         builder.setRedirectStrategy( new LaxRedirectStrategy());
         client = builder.build();
      }
   }

   private void releaseClient() {
      if( client != null) {
         try {
            client.close();
         } catch( Throwable e) {
            ServiceEnv.adminReport( e);
         }
         // Cleared even when close fails, so the next request always gets a new client.
         client = null;
      }
   }
}
