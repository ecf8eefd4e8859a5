package jp.co.welletro;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Web socket client of the engine. The engine connects, sends and closes through it; each event
 * is handed to the engine with the client's index in ALAndroid's list.
 */
public class ALWebSocketClient extends WebSocketClient
{
    protected int _Index;

    public ALWebSocketClient( int index, URI uri )
    {
        super( uri );
        _Index = index;
    }

    @Override
    public void onOpen( ServerHandshake handshake )
    {
        ALOnOpen( _Index );
    }

    @Override
    public void onMessage( String message )
    {
        ALOnMessage( _Index, message );
    }

    @Override
    public void onClose( int code, String reason, boolean remote )
    {
        ALOnClose( _Index, code, reason, remote );
    }

    @Override
    public void onError( Exception ex )
    {
        ALOnError( _Index, String.valueOf( ex ) );
    }

    public native void ALOnOpen( int index );
    public native void ALOnMessage( int index, String message );
    public native void ALOnClose( int index, int code, String reason, boolean remote );
    public native void ALOnError( int index, String error );
}
