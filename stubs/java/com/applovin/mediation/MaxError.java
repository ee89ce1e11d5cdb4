// Stand-in for AppLovin MAX's MaxError (com.applovin.mediation). A plain stand-in, not the SDK.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}
