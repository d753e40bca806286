/*
 * Sends JSON-RPC calls and OAuth token requests as HTTP POSTs and turns the responses into typed
 * results or exceptions. Remote requests use the manager's default client, while local gateway and
 * local OAuth requests use its other client. Both kinds end in sendRequest, which reads the body,
 * maps the status code and deserializes with Gson. parseJson runs checkForError and getError
 * first, so an error object in a 200 body surfaces as RemoteInvocationException rather than a
 * result.
 */
package com.bradero.client.impl.connection;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bradero.client.GlobalSettings;
import com.bradero.client.HttpClientConnectionManager;
import com.bradero.client.HttpConnectionContext;
import com.bradero.client.exceptions.AuthException;
import com.bradero.client.exceptions.ClientBaseException;
import com.bradero.client.exceptions.ConnectorException;
import com.bradero.client.exceptions.RemoteInvocationException;
import com.bradero.client.types.GenericError;
import com.bradero.client.types.OAuth2Error;
import com.bradero.client.types.OAuth2Token;
import com.bradero.client.types.RemoteMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods to connect to the remote backend.
 * 
 * 
 */
public class HttpClientConnectionContext implements HttpConnectionContext {

  private static final String APPLICATION_JSON = "application/json";

  /**
   * Prefix that checkForError uses to recognise a batch response, whose body is a JSON array
   * rather than an object.
   */
  public static final String ARRAY_START = "[";

  private static final String CONTENT_TYPE = "Content-Type";

  private static final String WRONG_ENCODING = "Wrong encoding";

  private static Logger logger = LoggerFactory.getLogger(HttpClientConnectionContext.class);

  private GlobalSettings gbl;

  /**
   * Supplies the two HTTP clients: getDefaultHttpClient for remote endpoints and getHttpClient for
   * the local gateway and local OAuth provider.
   */
  private HttpClientConnectionManager clientMgr;

  /**
   * Default constructor.
   */
  public HttpClientConnectionContext(GlobalSettings settings) {
    gbl = settings;
    clientMgr = HttpClientConnectionManager.getInstance(settings);
  }

  /**
   * Default constructor.
   */
  public HttpClientConnectionContext(GlobalSettings settings, HttpClientConnectionManager httpClientConnectionManager) {
    gbl = settings;
    clientMgr = httpClientConnectionManager;
  }

  @Override
  public GlobalSettings getGlobalSettings() {
    return gbl;
  }

  @Override
  public <T> T callBackend(Type type, String url, String authToken, RemoteMethod... methods) throws ConnectorException,
      RemoteInvocationException, AuthException {
    return callRPC(type, url, clientMgr.getDefaultHttpClient(), authToken, null, methods);
  }

  @Override
  public <T> T callServiceGatewayRemote(Type type, String url, String authToken, String gwId, RemoteMethod... methods)
      throws ConnectorException, RemoteInvocationException, AuthException {
    return callRPC(type, url, clientMgr.getDefaultHttpClient(), authToken, gwId, methods);
  }

  @Override
  public <T> T callServiceGatewayLocal(Type type, String url, String authToken, RemoteMethod... methods)
      throws ConnectorException, RemoteInvocationException, AuthException {
    return callRPC(type, url, clientMgr.getHttpClient(), authToken, null, methods);
  }

  @Override
  public OAuth2Token retrieveTokenFromRemoteOAuthProvider(String url, Map<String, String> postParams)
      throws AuthException {
    return retrieveToken(clientMgr.getDefaultHttpClient(), createPostRequestForOAuth(url, postParams));
  }

  @Override
  public OAuth2Token refreshTokenFromRemoteOAuthProvider(String url, Map<String, String> postParams)
      throws AuthException {
    return retrieveToken(clientMgr.getDefaultHttpClient(), createPostRequestForOAuth(url, postParams));
  }

  @Override
  public OAuth2Token retrieveTokenFromLocalOAuthProvider(String url, Map<String, String> postParams)
      throws AuthException {
    return retrieveToken(clientMgr.getHttpClient(), createPostRequestForOAuth(url, postParams));
  }

  @Override
  public OAuth2Token refreshTokenFromLocalOAuthProvider(String url, Map<String, String> postParams)
      throws AuthException {
    return retrieveToken(clientMgr.getHttpClient(), createPostRequestForOAuth(url, postParams));
  }

  /**
   * A null map is rejected, while an empty map yields a request with an empty form body. The Basic
   * header is added only when the settings return a non-null client authorization.
   */
  private HttpPost createPostRequestForOAuth(String url, Map<String, String> postParams) throws AuthException {
    if (postParams == null) {
      throw new IllegalArgumentException("POST parameters must not be null");
    }

    HttpPost req = new HttpPost(url);

    String clientAuthorization = getGlobalSettings().getClientAuthorization();
    if (clientAuthorization != null) {
      req.setHeader("Authorization", "Basic " + clientAuthorization);
    }

    List<NameValuePair> paramList = new ArrayList<>();
    for (String key : postParams.keySet()) {
      paramList.add(new BasicNameValuePair(key, postParams.get(key)));
    }

    try {
      // Form-encodes the pairs as UTF-8; an UnsupportedEncodingException is rewrapped as
      // AuthException.
      req.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new AuthException("Cannot create POST request", e);
    }
    return req;
  }

  /**
   * Deserializes the body into OAuth2Token and returns null when the response has no entity;
   * failures caught as ClientBaseException are logged and rewrapped as AuthException.
   */
  private OAuth2Token retrieveToken(HttpClient httpClient, HttpPost req) throws AuthException {
    Type type = new TypeToken<OAuth2Token>() {
    }.getType();
    OAuth2Token token;
    try {
      token = sendRequest(req, type, httpClient);
    } catch (ClientBaseException ex) {
      logger.error("Error retrieving token", ex);
      throw new AuthException(ex);
    } finally {
      // Reset in finally so the request is released whether the token came back or an exception
      // was thrown.
      req.reset();
    }
    return token;
  }

  private <T> T callRPC(Type type, String url, HttpClient httpClient, String authToken, String gwID,
      RemoteMethod... methods) throws ConnectorException, RemoteInvocationException, AuthException {
    HttpPost req = new HttpPost(url);

    // Rejects a null or empty method array and whitespace in token or gateway id; a null or empty
    // token and id pass, since containsWhitespace is false for them.
    checkArguments(authToken, gwID, methods);

    T result;
    try {
      req = createRequestHeader(authToken, gwID, req);
      Gson gson = new Gson();
      StringEntity entity;
      try {
        // One method is serialized as a single JSON object, two or more as a JSON array batch: one
        // RemoteMethod gives {...}, two give [{...},{...}].
        if (methods.length == 1) {
          logger.debug("callJsonRPC: {}", methods[0].toString());
          entity = new StringEntity(gson.toJson(methods[0]), "text/plain", "UTF-8");
        } else {
          entity = new StringEntity(gson.toJson(methods), "text/plain", "UTF-8");
        }
        req.setEntity(entity);
      } catch (UnsupportedEncodingException ex) {
        logger.warn(WRONG_ENCODING, ex);
        throw new ConnectorException(WRONG_ENCODING, ex);
      }
      result = sendRequest(req, type, httpClient);
    } finally {
      req.reset();
    }
    return result;
  }

  /**
   * Always sets Content-Type to application/json; the Bearer header is added only for a non-blank
   * token and the gateway header only for a non-blank id.
   */
  private HttpPost createRequestHeader(String authToken, String gwID, HttpPost req) throws ConnectorException {
    req.addHeader(CONTENT_TYPE, APPLICATION_JSON);
    if (StringUtils.isNotBlank(authToken)) {
      req.addHeader("Authorization", "Bearer " + authToken);
    }
    if (StringUtils.isNotBlank(gwID)) {
      req.addHeader("BRADERO-ServiceGatewayId", gwID);
    }
    return req;
  }

  private void checkArguments(String authToken, String gwID, RemoteMethod... methods) {
    if (methods == null) {
      throw new IllegalArgumentException("Methods parameter must not be null!");
    }
    if (methods.length < 1) {
      throw new IllegalArgumentException("There must be at least one method specified!");
    }
    if (StringUtils.containsWhitespace(authToken)) {
      throw new IllegalArgumentException("Authentication token must not contain any whitespace characters!");
    }
    if (StringUtils.containsWhitespace(gwID)) {
      throw new IllegalArgumentException("Gateway id must not contain any whitespace characters!");
    }
  }

  /**
   * Executes the request and maps the status: 200 is deserialized into type, 400 becomes a
   * ConnectorException described by an OAuth2Error, 401 and 403 become AuthException, and any
   * other status a ConnectorException with the reason phrase.
   */
  private <J> J sendRequest(HttpPost req, Type type, HttpClient httpClient) throws ConnectorException,
      RemoteInvocationException, AuthException {
    HttpEntity entity = null;
    J json = null;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug(req.getURI().toString());
      }
      HttpResponse resp = httpClient.execute(req);

      entity = resp.getEntity();

      // The body is read before the status is inspected so every branch below can parse it.
      String jsonString = entity != null ? getJsonResultString(entity) : null;

      int httpStatusCode = resp.getStatusLine().getStatusCode();
      // Without an entity no branch runs, so null is returned whatever the status code, error
      // codes included.
      if (entity != null) {
        if (httpStatusCode == HttpStatus.SC_OK) {
          json = parseJson(jsonString, type);
        } else if (httpStatusCode == HttpStatus.SC_BAD_REQUEST) {
          // A JSON-RPC error object in the body makes parseJson throw RemoteInvocationException
          // before this OAuth2Error mapping applies.
          OAuth2Error error = parseJson(jsonString, OAuth2Error.class);
          // Reached when the body deserializes to null; only the status code is then reported.
          if (error == null) {
            throw new ConnectorException(String.format("Error in HTTP request, status code = %d", httpStatusCode),
                httpStatusCode);
          } else {
            throw new ConnectorException(
                String.format("Error in HTTP request, status code = %d; Cause: %s, Description: %s", httpStatusCode,
                    error.getError(), error.getErrorDescription()), httpStatusCode);
          }
        } else if (httpStatusCode == HttpStatus.SC_UNAUTHORIZED || httpStatusCode == HttpStatus.SC_FORBIDDEN) {
          // The GenericError is null when the body has no error object, so the AuthException may
          // carry no detail.
          GenericError error = getError(jsonString);
          throw new AuthException(String.format("Error in HTTP Request, status code = %d", httpStatusCode),
              error, httpStatusCode);
        } else {
          GenericError error = getError(jsonString);
          throw new ConnectorException(String.format("Error in HTTP request, status code = %d; Status: %s", httpStatusCode, resp.getStatusLine()
              .getReasonPhrase()), error, httpStatusCode);
        }
      }
    } catch (ClientProtocolException ex) {
      throw new ConnectorException("Protocol error in performing HTTP request", ex);
    } catch (IOException ex) {
      throw new ConnectorException("I/O error in performing HTTP request", ex);
    } finally {
      // Consumes whatever entity content is left so the connection can be reused; it accepts a
      // null entity.
      EntityUtils.consumeQuietly(entity);
    }
    return json;
  }

  /**
   * The error check comes first so a JSON-RPC error body raises RemoteInvocationException instead
   * of being deserialized into type.
   */
  private <J> J parseJson(String jsonString, Type type) throws IOException, RemoteInvocationException {
    checkForError(type, jsonString);

    Gson gson = new Gson();
    return gson.fromJson(jsonString, type);
  }

  /**
   * Lines are joined without separators; JSON stays intact because raw line breaks can only occur
   * as whitespace between tokens.
   */
  private String getJsonResultString(HttpEntity entity) throws IOException {
    InputStream instream = entity.getContent();
    InputStreamReader inReader = new InputStreamReader(instream, "UTF-8");
    BufferedReader reader = new BufferedReader(inReader);
    try {
      StringBuilder buf = new StringBuilder();
      String line = null;

      while ((line = reader.readLine()) != null) {
        buf.append(line);
      }
      String jsonString = buf.toString();
      // the body may carry OAuth tokens, so only its size is logged
      logger.debug("Response body with {} characters received", jsonString.length());
      return jsonString;
    } finally {
      reader.close();
      inReader.close();
      instream.close();
    }
  }

  private void checkForError(Type type, String jsonString) throws RemoteInvocationException {
    boolean batchType;
    // Example: a body of "  [{...}]" is a batch after trimming, while "{...}" is not; a null body
    // counts as not batch.
    if (jsonString != null && jsonString.trim().startsWith(ARRAY_START)) {
      batchType = true;
    } else {
      batchType = false;
    }

    // Batches and raw JsonElement results skip the check and reach the caller unchanged, error
    // members included; the type is compared by identity, so only JsonElement.class itself
    // qualifies.
    if (!batchType && type != JsonElement.class) {
      GenericError error = getError(jsonString);
      if (error != null && error.isFaulty()) {
        throw new RemoteInvocationException(error);
      }
    }
  }

  /**
   * Returns null when the top-level object has no "error" member or it is not an object, such as
   * "error": null. A missing code becomes NO_ERROR_CODE and a missing message a fixed text, so
   * {"error":{"code":5}} gives code 5 with that text.
   */
  private GenericError getError(String jsonString) {
    GenericError error = null;
    try {
      JsonParser parser = new JsonParser();
      JsonElement e = parser.parse(jsonString);
      e = e.getAsJsonObject().get("error");
      if (e != null && e.isJsonObject()) {
        JsonObject errorObject = e.getAsJsonObject();
        if (errorObject != null) {
          JsonElement elemCode = errorObject.get("code");
          JsonElement elemMsg = errorObject.get("message");
          int code;
          String message;
          if (elemCode != null) {
            code = elemCode.getAsInt();
          } else {
            code = GenericError.NO_ERROR_CODE;
          }
          if (elemMsg != null) {
            message = elemMsg.getAsString();
          } else {
            message = "No error message available.";
          }
          error = new GenericError(code, message);
        }
      }
    } catch (Exception e) {
      // unable to parse
      error = new GenericError();
    }
    // Any parsing failure, such as a non-JSON body, a top-level array or a non-numeric code,
    // yields an empty GenericError instead; every non-null result, that one included, is logged at
    // error level.
    if (error != null) {
      logger.error("Communication error: {}", error.toString());
    }
    return error;
  }
}
