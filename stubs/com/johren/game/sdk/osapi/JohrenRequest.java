// Plain stand-in for the game platform's SDK: a request that answers when executed.
package com.johren.game.sdk.osapi;

import java.io.IOException;

public abstract class JohrenRequest<TResponse> {

    public abstract TResponse execute() throws IOException;
}
