// Stand-in for the platform's service registry: the command line that has the running RegistryStandIn send a
// management message to a service instance's management topic.
package com.fenranor.stubs.registry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

/**
 * Usage: {@code RegistryCommand <registryUrl> <instanceId> [--as <instanceIdInMessage>] <command> [arguments]} with
 * command one of: pause | resume | config key=value... | loglevel LEVEL [loggerNameRegex] | appender NAME on|off |
 * invalidate-tokens [token...] (none: all tokens) | events on|off
 */
public class RegistryCommand {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: RegistryCommand <registryUrl> <instanceId> [--as <instanceIdInMessage>] pause|resume|"
                    + "config k=v...|loglevel LEVEL [loggerNameRegex]|appender NAME on|off|invalidate-tokens [token...]|events on|off");
            System.exit(2);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(args[0].replaceAll("/+$", "") + "/command"))
                .POST(HttpRequest.BodyPublishers.ofString(String.join("\n", Arrays.copyOfRange(args, 1, args.length))))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        System.out.println(response.body());
        if (response.statusCode() != 200) {
            System.exit(1);
        }
    }
}
