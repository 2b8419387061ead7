/*
 * Spring RestTemplate interceptor that puts a fixed bearer token into each outgoing request. The
 * request is then passed on unchanged to the rest of the execution chain.
 */
package com.evnelor.mochat.core;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Adds "Authorization: Bearer <token>" to each request of a MoTalkApi RestTemplate.
 */
class BearerTokenInterceptor implements ClientHttpRequestInterceptor
{
    final String token;

    BearerTokenInterceptor(String token) {
        this.token = token;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // set replaces any Authorization header already present. A token "abc" gives "Bearer abc".
        request.getHeaders().set("Authorization", "Bearer " + token);
        return execution.execute(request, body);
    }
}
