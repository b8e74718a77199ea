package unnamed;

public final class HttpResponse
{
  Object body;
  int statusCode;
  Exception error;
  String location;
  String contentType;
  QueryParam[] records;

  HttpResponse()
  {
    body = null;
    error = null;
    contentType = null;
    location = null;
    records = null;
    // Starts at 404, so a response whose status was never set reads as not found.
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
