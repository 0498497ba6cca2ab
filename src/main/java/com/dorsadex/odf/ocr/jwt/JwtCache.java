/*
 * Hands out one generated JWT for a fixed username and reuses it until reusePeriod has passed
 * since issue. The volatile fields let reads skip the lock while the token is still valid.
 */
package com.dorsadex.odf.ocr.jwt;

import com.dorsadex.util.jwt.JwtService;

import java.time.Duration;
import java.time.Instant;

public class JwtCache {
    private final JwtService jwtService;
    private final Duration reusePeriod;
    private final String username;
    private volatile String token;
    private volatile Instant issuedAt;

    public JwtCache(JwtService jwtService, Duration reusePeriod, String username) {
        this.jwtService = jwtService;
        this.reusePeriod = reusePeriod;
        this.username = username;
    }

    public String getToken() {
        if (isValid()) {
            return token;
        }
        // Checked again under the lock so that threads racing on an expired token produce only one
        // new token.
        synchronized (this) {
            if (!isValid()) {
                String newToken = jwtService.generateToken(username);
                // issuedAt is published before token so unsynchronized readers never see a token without it
                issuedAt = Instant.now();
                token = newToken;
            }
        }
        return token;
    }

    private boolean isValid() {
        // With a five minute period, a token issued at time T is reused by calls made before T
        // plus five minutes; a null token always counts as expired.
        return token != null && issuedAt.plus(reusePeriod).isAfter(Instant.now());
    }
}
