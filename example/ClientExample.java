// Example for the client library (com.bradero.client), run with Java's single-file launcher against the built
// classes: settings from a file, the backend authorized with a code, the user's gateways, one remote gateway call
// and one event listener. Usage: ClientExample SETTINGS_FILE AUTHORIZATION_CODE
import com.bradero.client.BackendConnection;
import com.bradero.client.ServiceGatewayConnection;
import com.bradero.client.ServiceGatewayEvent;
import com.bradero.client.ServiceGatewayEventConnection;
import com.bradero.client.ServiceGatewayEventListener;
import com.bradero.client.factory.ConnectionFactory;
import com.bradero.client.factory.FileGlobalSettingsProvider;
import com.bradero.client.types.ServiceGateway;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ClientExample {

    public static void main(String[] args) throws Exception {
        File settings = new File(args[0]);
        ConnectionFactory factory = new ConnectionFactory(new FileGlobalSettingsProvider(settings, settings));

        // The user logs in at this URL; the login page redirects to app.url with the code passed here.
        BackendConnection backend = factory.getBackendConnection();
        System.out.println("login URL: " + backend.getLoginURL());
        backend.authorize(args[1]);

        List<ServiceGateway> gateways = backend.getUserGateways();
        for (ServiceGateway gateway : gateways) {
            System.out.println("gateway " + gateway.getGwID() + ": " + gateway.getGwNAME());
        }

        ServiceGatewayConnection gateway = factory.getRemoteGatewayConnection(gateways.get(0).getGwID());
        gateway.refresh(backend.getRefreshToken());
        System.out.println("its methods: " + gateway.getAllMethods());

        CountDownLatch threeEvents = new CountDownLatch(3);
        ServiceGatewayEventConnection events = factory.getGatewayEventConnection(gateway);
        events.addEventListener("example/clock", null, new ServiceGatewayEventListener() {
            public void onEvent(ServiceGatewayEventConnection connection, ServiceGatewayEvent event) {
                System.out.println("event " + event.getSequenceNumber() + " on " + event.getTopic() + ": tick "
                        + event.getContentAsString("tick"));
                threeEvents.countDown();
            }

            public void onError(ServiceGatewayEventConnection connection, String message, Throwable throwable) {
                System.out.println("event error: " + message);
            }

            public void onEventsLost(ServiceGatewayEventConnection connection, int numLostEvents) {
                System.out.println(numLostEvents + " events lost");
            }
        });
        System.out.println("listening by " + events.getPushMethodType());
        boolean received = threeEvents.await(10, TimeUnit.SECONDS);
        events.removeAllEventListeners();
        // the HTTP and web socket clients keep threads running, so the example ends here
        System.exit(received ? 0 : 1);
    }
}
