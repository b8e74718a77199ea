/*
 * Holds the outcome of an HTTP request in package-visible fields. statusCode starts at 404, and
 * body and error start as null until they are set.
 */
package unnamed;

public final class HttpResponse
{
  Object body;
  int statusCode;
  Exception error;
  String charset;
  String contentType;
  QueryParam[] headers;

  HttpResponse()
  {
    body = null;
    error = null;
    contentType = null;
    charset = null;
    headers = null;
    statusCode = 404;
  }

  public final Object getBody()
  {
    return body;
  }

  public final Exception getError()
  {
    return error;
  }
}
