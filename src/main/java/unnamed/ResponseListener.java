/*
 * Callback for finished HTTP requests; token lets the listener tell which request the response
 * belongs to.
 */
package unnamed;

import java.io.IOException;

public interface ResponseListener
{
    void onResponse(final Object token, final HttpResponse response) throws IOException;
}
