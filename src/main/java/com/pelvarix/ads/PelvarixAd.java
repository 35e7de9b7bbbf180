package com.pelvarix.ads;

/**
 * An ad of the Pelvarix API, as its listener sees it.
 */
public class PelvarixAd {
}
