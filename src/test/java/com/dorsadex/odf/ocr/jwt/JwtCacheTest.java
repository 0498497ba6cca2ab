/*
 * Checks that JwtCache hands out one token for its whole validity period and asks JwtService for a
 * new one only after that period ends. The anonymous JwtService numbers each token it generates,
 * so equal tokens and the counter show reuse.
 */
package com.dorsadex.odf.ocr.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dorsadex.util.jwt.JwtService;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JwtCacheTest {

    @Test
    void reusesTokenWithinPeriodAndRenewsItAfter() throws InterruptedException {
        AtomicInteger generated = new AtomicInteger();
        JwtService jwtService = new JwtService() {
            @Override
            public String generateToken(String username) {
                return username + "-" + generated.incrementAndGet();
            }
        };
        JwtCache jwtCache = new JwtCache(jwtService, Duration.ofMillis(300), "user");

        String first = jwtCache.getToken();
        assertEquals(first, jwtCache.getToken());
        assertEquals(1, generated.get());

        // Sleeping 400 ms, past the 300 ms period, forces a renewal.
        Thread.sleep(400);
        String renewed = jwtCache.getToken();
        assertNotEquals(first, renewed);
        assertEquals(renewed, jwtCache.getToken());
        assertEquals(2, generated.get());
    }
}
