/*
 * Extends CometD's long-polling transport in two places. customize adds the configured request
 * headers to each HTTP exchange. send wraps the caller's listener so every callback passes
 * straight through, except protocol errors that carry an HTTP status, which are reported as
 * exceptions. The headers are read once from the options at construction and never change.
 */
package com.garmerex.android.squeezectrl.discovery;

import org.cometd.bayeux.Message;
import org.cometd.client.transport.LongPollingTransport;
import org.cometd.client.transport.TransportListener;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.http.HttpStatus;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Bayeux long-polling transport of a server connection: CometD's, with the headers of the
 * "requestHeaders" option (name, value, name, value...) on every request, and a reply with another
 * HTTP status than 200 reported as an HTTP error carrying that status, so the connection can tell
 * a login the server asks for (401) from other failures.
 */
public final class CometTransport extends LongPollingTransport {
    /**
     * How CometD words a reply it can't use: "Unexpected response 401: ...".
     */
    private static final Pattern STATUS = Pattern.compile("^Unexpected response (\\d+)");
    /**
     * Flat name/value pairs from the "requestHeaders" option; null when the option is absent.
     */
    private final String[] headers;

    private CometTransport(Map<String, Object> options, HttpClient httpClient) {
        super(options, httpClient);
        // The option must hold a String[]; any other type fails this cast.
        headers = (String[]) options.get("requestHeaders");
    }

    public static CometTransport create(Map<String, Object> options, HttpClient httpClient) {
        return new CometTransport(options, httpClient);
    }

    @Override
    protected void customize(ContentExchange exchange) {
        super.customize(exchange);
        if (headers != null) {
            // Only whole pairs are used: with 5 entries, pairs 0/1 and 2/3 are set and the lone
            // name at 4 is skipped.
            for (int i = 0; i + 1 < headers.length; i += 2)
                exchange.setRequestHeader(headers[i], headers[i + 1]);
        }
    }

    @Override
    public void send(final TransportListener listener, Message.Mutable... messages) {
        super.send(new TransportListener() {
            @Override
            public void onSending(Message[] messages) {
                listener.onSending(messages);
            }

            @Override
            public void onMessages(List<Message.Mutable> messages) {
                listener.onMessages(messages);
            }

            @Override
            public void onConnectException(Throwable x, Message[] messages) {
                listener.onConnectException(x, messages);
            }

            @Override
            public void onException(Throwable x, Message[] messages) {
                listener.onException(x, messages);
            }

            @Override
            public void onExpire(Message[] messages) {
                listener.onExpire(messages);
            }

            @Override
            public void onProtocolError(String info, Message[] messages) {
                // Example: "Unexpected response 401: Unauthorized" yields code 401 and an
                // HttpException(401, the standard reason text) passed to onException. Text without
                // that prefix stays a protocol error.
                Matcher status = STATUS.matcher(info);
                if (status.find()) {
                    int code = Integer.parseInt(status.group(1));
                    listener.onException(new HttpException(code, HttpStatus.getMessage(code)), messages);
                } else {
                    listener.onProtocolError(info, messages);
                }
            }
        }, messages);
    }
}
