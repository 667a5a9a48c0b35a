// Stand-in for Facebook Audience Network's Ad: an ad as its listener sees it.
package com.facebook.ads;

public interface Ad {
}
