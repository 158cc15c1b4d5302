package com.veldefen.zodiac;

/**
 * Asks the share service for the short form of a link: the JSON answer's "id" is the short link.
 * The download is JsonParser's, on the calling thread; null when the service cannot be reached
 * or does not answer JSON.
 */
public class URLShortener extends JsonParser {
}
