package ralranix.communication;

import org.json.JSONObject;

/**
 * Receives the server's reply to a Communication request, on the main thread. A failed request
 * comes back with a null response.
 */
public interface CommunicationProtocol
{
    void response(Communication.functionSent type, int status, JSONObject response);
}
