/*
 * Runs one HTTP request at a time on its own worker thread and passes the response to native code,
 * tagged with the index given at construction. The constructor starts the thread, which then
 * blocks on a semaphore. The caller sets the URL and, for POST, an optional header block and body,
 * then calls StartGet or StartPost to release exactly one request. For a 200 response the native
 * side receives the status, the size, the body in chunks and then a zero-length chunk as the end
 * marker; any other outcome reports an error code instead.
 */
package jp.co.welletro;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

//HTTP通信を行うスレッド.
public class ALHttpThread extends Thread
{
    protected String   _Url;
    protected int      _Index;
    protected boolean  _TerminateFlag;
    protected boolean   _UsePost;
    protected byte[]    _Header = null; // ヘッダ
    protected byte[]    _Body = null; // データ

    /**
     * Starts with no permits, so the worker waits until the first Start call; each release runs
     * one request with whatever fields are set when the worker wakes.
     */
    protected final Semaphore _Sema = new Semaphore(0);

    public ALHttpThread(int index)
    {
        _Index = index;
        // The thread starts before any URL is set; it is held by the semaphore, so setters must be
        // called before StartGet or StartPost.
        start();
    }

    public void SetUrl(String url) {
        _Url = url;
    }

    public String GetUrl() {
        return _Url;
    }

    public void SetBody(byte[] d) {
        _Body =d;
    }

    public void SetHeader(byte[] d) {
        _Header =d;
    }

    public void SetPost(boolean usep) {
        _UsePost = usep;
    }

    public void Terminate() {
        // A thread waiting on the semaphore is released, and ends without running a request.
        _TerminateFlag = true;
        _Sema.release();
    }

    public void StartGet() {
        SetPost(false);
        _Sema.release();
    }

    public void StartPost() {
        SetPost(true);
        _Sema.release();
    }

    /**
     * Reads until end of stream in 32 KiB reads and returns the bytes collected.
     */
    public byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x8000];
        for (int length = 0; (length=input.read(buffer)) >= 0;) {
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    @Override
    public void run() {
        // One 32 KiB buffer reused for every request run by this thread.
        byte[] ibuf = new byte[0x8000];

        while(!_TerminateFlag) {
            try {
                _Sema.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked again after waking, because Terminate releases the semaphore to end the
            // loop.
            if (_TerminateFlag) {
                break;
            }

            InputStream inputStream;

            Log.d("Welletro", "ThreadUrl " + _Url + " " + _Index);

            try{
                HttpURLConnection connection = (HttpURLConnection)(new URL(_Url)).openConnection();

                if (_UsePost) {
                    // Only a request with a body streams it in chunks; a GET set so fails on the JVM.
                    connection.setChunkedStreamingMode(0);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    if (_Header != null) {
                        // The header block is UTF-8 text with CRLF between lines and ": " between
                        // name and value, and it is applied only for POST. For example "A: 1\r\nB:
                        // 2" sets two properties; a line without ": " throws, which is reported
                        // below as error -10.
                        String header = new String(_Header, "UTF-8");
                        String[] headerLines = header.split("\r\n");
                        for (int i = 0; i < headerLines.length; i++) {
                            String[] nameValue = headerLines[i].split(": ");
                            connection.setRequestProperty(nameValue[0], nameValue[1]);
                        }
                    }
                    if (_Body != null) {
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(_Body);
                    }
                }
                connection.connect();

                int status = connection.getResponseCode();
                ALSetStatusCode(_Index, status);
                if (status == 200) {
                    inputStream = connection.getInputStream();
                    // The custom metadata header named below takes precedence; if it is absent,
                    // Content-Length is used, and -1 means the size is unknown.
                    int total_size = -1;
                    Iterator<Map.Entry<String,List<String>>> iterator = connection.getHeaderFields().entrySet().iterator();
                    while( iterator.hasNext() ){
                        Map.Entry<String,List<String>> entry = iterator.next();
                        if( entry.getKey()!=null && entry.getKey().equals("x-amz-meta-dragondisk-content-length") ){
                            List<String> val = entry.getValue();
                            total_size = Integer.parseInt( val.get(0) );
                        }
                    }
                    if( total_size == -1 ){
                        total_size = connection.getContentLength();
                    }

                    // Counts down per chunk. Example: total 1000 and chunks of 600 and 400 give 0,
                    // so the end is signalled; a stream ending after 900 leaves 100 and raises
                    // error -1.
                    int left_size = total_size;

                    // サイズが明示されている場合
                    if( total_size != -1 ){
                        ALGetSize( _Index, total_size );
                        // Each chunk is handed to native code as it arrives, sharing the reused
                        // buffer, with its actual length.
                        for(int length; (length = inputStream.read(ibuf)) > 0;){
                            ALReadBody(_Index, ibuf, length);
                            left_size -= length;
                        }
                    }
                    // サイズが不明な場合
                    else{
                        // With no known size the whole body is buffered first, so the reported
                        // size always matches and the check below passes.
                        byte[] all = readAll( inputStream );
                        ALGetSize( _Index, all.length );
                        ALReadBody(_Index, all, all.length);
                        total_size = all.length;
                        left_size = 0;
                    }

                    inputStream.close();

                    // 受信サイズが一致しない場合はエラー、一致すれば終端を通知
                    if( left_size != 0 ) {
                        ALRaiseError(_Index, -1);
                    }else {
                        // A zero-length read marks the end of the body for the native side.
                        ALReadBody(_Index, ibuf, 0);
                    }
                } else {
                    ALRaiseError(_Index, status);
                    // The error body is not read, so the connection is not kept for reuse.
                    connection.disconnect();
                }
            }catch(Exception e) { //エラーをネイティブ側に渡す.
                Log.e("Welletro", "ALHttpThreadError", e);
                // Any exception, including a bad URL, a malformed header line or an unparsable
                // size, is reported as -10.
                ALRaiseError(_Index, -10);
            }
        }
    }


    public native void ALSetStatusCode( int index, int status_code );
    public native void ALGetSize( int index, int size );
    public native void ALReadBody( int index, byte[] buf, int size );
    public native void ALRaiseError( int index, int error );
}
