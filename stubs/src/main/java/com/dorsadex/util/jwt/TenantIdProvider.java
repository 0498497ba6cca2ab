package com.dorsadex.util.jwt;

/**
 * Stand-in for the maker's utility library (com.dorsadex.util.jwt), which no registry serves.
 * The OCR client only creates it and hands it to {@link JwtService}.
 */
public class TenantIdProvider {
}
