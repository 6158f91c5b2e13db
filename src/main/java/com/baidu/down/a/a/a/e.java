/*
 * Runs one HTTP download transfer with redirect following, retries and ranged resumption. run()
 * lowers the thread to background priority, calls callback c(), runs runWithRetries() and then
 * d(); any exception still gets d() plus an error callback. runWithRetries() calls runRequest() in
 * a loop: each attempt executes the current request, swaps in a new GET on a redirect, and hands
 * the response to the callback, whose returned position only moves lastFilePos forward. Between
 * attempts a(boolean) rewrites the Range header from lastFilePos or from the task's own position.
 * The request, lastFilePos, retryCount and visitedUrls are shared across attempts, and the public
 * flag a stops further work.
 */
package com.baidu.down.a.a.a;

import android.os.Process;
import android.os.SystemClock;

import com.baidu.down.request.task.AbstractTask;
import com.baidu.down.request.taskmanager.ByteArrayInfo;
import com.baidu.down.request.taskmanager.TaskFacade;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.RedirectException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

class e implements Runnable
{
    private final AbstractHttpClient client;
    private final HttpContext context;
    /**
     * Not final, because a redirect replaces it; abort(), the Range rewrite and later attempts all
     * act on whichever request is current.
     */
    private HttpUriRequest request;
    private final h callback;
    /**
     * When true, runRequest() skips executing and drops I/O failures, and runWithRetries() skips
     * the Range rewrite after a normal return.
     */
    public boolean a = false;

    /**
     * Fixed once in the constructor; run() uses it to choose between the byte[] and the String
     * error callback.
     */
    private boolean byteArrayCallback = false;
    /**
     * Holds the raw URL strings requested so far, seeded with the first URI; Location values are
     * stored unresolved, so a relative and an absolute form of one address count as different
     * entries.
     */
    private HashSet visitedUrls;
    /**
     * Counts attempts passed to the retry handler; it is reset on each 200 or 206, so the handler
     * only sees failures since the last success.
     */
    private int retryCount = 0;
    private long lastFilePos = 0;

    public e(final AbstractHttpClient client, final HttpContext context, final HttpUriRequest request,
                                final h callback)
    {
        this.client = client;
        this.context = context;
        this.request = request;
        this.callback = callback;
        if (this.callback instanceof i)
        {
            byteArrayCallback = true;
        }
        visitedUrls = new HashSet();
        visitedUrls.add(request.getURI().toString());
    }

    /**
     * One attempt: execute, follow at most one redirect hop by replacing the request, then let the
     * callback consume the body.
     */
    private void runRequest() throws IOException, RedirectException, g
    {
        if (!a)
        {
            try
            {
                HttpResponse response = client.execute(request, context);

                if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK || response.getStatusLine().getStatusCode()==HttpStatus.SC_PARTIAL_CONTENT)
                {
                    retryCount = 0;
                }
                
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY
                        || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY
                        || response.getStatusLine().getStatusCode() == HttpStatus.SC_SEE_OTHER
                        || response.getStatusLine().getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT)
                {
                    Header locationHeader = response.getFirstHeader("Location");
                    if (locationHeader != null)
                    {
                        // The Host header is removed before the headers are copied, so the
                        // replacement request, which may go to another host, does not carry the
                        // old host name.
                        request.removeHeaders("host");
                        Header[] headers = request.getAllHeaders();
                        String location = locationHeader.getValue();
                        // Example: the first URL is A, A redirects to B, B redirects back to A; A
                        // is already in the set, so the loop ends with RedirectException instead
                        // of cycling.
                        if (visitedUrls.contains(location))
                        {
                            throw new RedirectException("### Redirect circle : " + visitedUrls);
                        }
                        else
                        {
                            try
                            {
                                // A relative Location is resolved against the current request.
                                HttpUriRequest newReq = new HttpGet(request.getURI().resolve(location));
                                visitedUrls.add(location);
                                newReq.setHeaders(headers);
                                // The old request is aborted before it is replaced, so its
                                // connection is released before the new request runs.
                                request.abort();
                                this.request = newReq;
                                // Thrown so runWithRetries() loops again and runs the replacement
                                // request; it is not an error.
                                throw new g();
                            }
                            catch (IllegalArgumentException ex)
                            {
                                // A malformed Location fails to parse with
                                // IllegalArgumentException, which is turned into a non-retried
                                // redirect failure.
                                throw new RedirectException("Invalid uri: " + request.getURI());
                            }
                        }
                    }
                }

                if(callback != null && !a)
                {
                    // Skipped when a was set while the request was executing.
                    long filePos = callback.a(request, response);
                    // lastFilePos only moves forward, so a retry never resumes before bytes
                    // already written.
                    if(filePos > lastFilePos)
                    {
                        lastFilePos = filePos;
                    }
                }
            }
            catch (IOException ex)
            {
                // With a already true, a failure such as the one caused by abort() is swallowed,
                // so runWithRetries() sees a normal return.
                if (!a)
                    throw ex;
            }
        }
    }

    /**
     * Retry loop around runRequest(). Returns normally on completion or cancel; throws
     * ConnectException carrying every logged failure once retries stop.
     */
    private void runWithRetries() throws ConnectException
    {
        // The client's handler decides, from the exception and the running retryCount, whether
        // another attempt is made.
        final HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
        StringWriter error_list = new StringWriter();
        PrintWriter error_writer = new PrintWriter(error_list);

        boolean retry = true;
        while (retry)
        {
            try
            {
                runRequest();
                // After a normal return with a false, and either no callback or a_3 true, a(false)
                // moves the Range start; when bytes remain, the loop runs the next ranged request
                // instead of finishing.
                if (!a && (callback == null || callback.a_3))
                {
                    if (a(false))
                        continue;
                }
                // Only when no further range was started does the method finish: either by calling
                // e() or, for an i callback, by delivering a final ByteArrayInfo.
                if (callback != null && !callback.a_3 && a)
                {
                	callback.e();
                }
                else if(callback instanceof i)
                {
                	ByteArrayInfo byteArrInfo = TaskFacade.getInstance(null).getBinaryTaskMng().getByteArrayInfoMng().getByteArray();
                    // The final item carries the furthest position reached and a length of -1
                    // rather than a byte count.
                    byteArrInfo.mFilePos = lastFilePos;
                    byteArrInfo.mByteArrayLength = -1;
                    ((i) callback).b(byteArrInfo);
                }
                return;
            }
            catch (IOException cause)
            {
                // On a 403 the Range header is removed, so the next attempt asks for the resource
                // without a range, and any later a(...) call leaves the request unchanged.
                if (cause instanceof HttpResponseException)
                {
                    HttpResponseException httpException = (HttpResponseException) cause;
                    if (httpException.getStatusCode() == HttpStatus.SC_FORBIDDEN)
                    {
                        request.removeHeaders("Range");
                    }
                }
                else
                {
                    // For any other I/O failure the range restarts from the task's own recorded
                    // position rather than lastFilePos.
                    a(true);
                }

                cause.printStackTrace(error_writer);
                error_writer.append("-----" + SystemClock.elapsedRealtime() + "-----\n");
                // When callback.b is false, retrying stops at the first failure and the note is
                // added to the error log.
                if(!callback.b)
                {
                    retry = false;
                    error_writer.append("\n### cannot support range!");
                }
                else
                {
                	// retryCount is increased before the call, so the first failure is reported to
                	// the handler as attempt 1.
                	retry = retryHandler.retryRequest(cause, ++retryCount, context);
                }
            }
            catch (NullPointerException ex)
            {
                // an NPE from inside the HttpClient is handled like an I/O failure
                a(true);
                // The NPE is wrapped in an IOException so the retry handler and the error log
                // treat it like any other I/O failure.
                IOException cause = new IOException("NPE in HttpClient" + ex.getMessage());
                cause.printStackTrace(error_writer);
                error_writer.append("-----" + SystemClock.elapsedRealtime() + "-----\n");
                if(!callback.b)
                {
                    retry = false;
                    error_writer.append("\n### cannot support range!");
                }
                else
                {
                	retry = retryHandler.retryRequest(cause, ++retryCount, context);
                }
            }
            catch (RedirectException ex)
            {
                // dont't retry next request in case of redirect error
                ex.printStackTrace(error_writer);
                // No retry follows a redirect loop or a bad Location; this catch never moves the
                // Range start.
                retry = false;
            }
            catch (g ex)
            {
            }
        }
        
        // Reached only once retry is false; the message holds every stack trace and timestamp
        // written during the loop.
        throw new ConnectException(error_list.toString());
    }

    public void a()
    {
        try
        {
            // Aborting makes a blocked execute or read in the running thread fail with an
            // IOException; whether runRequest() swallows it depends on whether a is already true
            // by then.
            request.abort();
        }
        catch (UnsupportedOperationException ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Rewrites the Range header to continue the download. Returns true only when bytes remain
     * (start < end). Tasks with state 1004 or 1006 are left unchanged. When withoutLastPos is
     * true, the start comes from task.r.c instead of lastFilePos. A request without a Range
     * header (dropped after a 403) is left unchanged.
     */
    public boolean a(boolean withoutLastPos)
    {
        // Only i callbacks with a Range header qualify, and only when the task's state h is
        // neither 1004 nor 1006.
        if (callback instanceof i && request.containsHeader("Range")
                && (((i) callback).d.h != 1004
                		&& ((i) callback).d.h != 1006))
        {
            AbstractTask task = ((i) callback).d;
            String rangevalue = request.getFirstHeader("Range").getValue().trim();
            // Example: "bytes=1000-5000" splits into ["bytes","1000","5000"], giving start 1000
            // and end 5000; "bytes=1000-" splits into ["bytes","1000"], giving start 1000 and an
            // empty end.
            String[] sp = rangevalue.split("[=-]");
            String start = "";
            String end = "";
            if (sp != null && sp.length>2) 
        	{
            	start = sp[1].trim();
            	end = sp[2].trim();
        	}
            else if (sp !=null && sp.length>1) 
            {
            	start = sp[1].trim();
			}
            
            long startpos = 0;
            try
			{
				// If start does not parse, startpos stays 0; parsing an empty end throws after
				// startpos is already set, so an open-ended range keeps its start.
				startpos = Long.valueOf(start);
				Long.valueOf(end);
			}
			catch (NumberFormatException ex)
			{
				ex.printStackTrace();
			}
			
			long adjustedStart = 0;
			// The new start is the larger of lastFilePos and the old range start. For example,
			// with range start 1000 and lastFilePos 3000 it becomes 3000.
			if(!withoutLastPos)
			{
				//compare last pos with range start, and set new start
				if(lastFilePos > startpos)
				{
					adjustedStart = lastFilePos;
				}
				else
				{
					adjustedStart = startpos;
				}
			}
			else
			{
				adjustedStart = task.r.c(startpos);
			}
			// The end bound always comes from the task, computed from the old range start, not
			// from the header's end value.
			long adjustedEnd = task.r.b(startpos);
			
            // A Long.MAX_VALUE end turns the request into an open range ("bytes=N-") that starts
            // from the task's position.
            if(adjustedEnd == Long.MAX_VALUE)
            {
            	adjustedStart = task.r.c(startpos);
                end = "";
            }
            if (adjustedStart < adjustedEnd)
            {
                // With a bounded end and the client's a() true, the request is cut into a chunk.
                // Example: start 3000 gives tmpEnd 3000 + 307200 - 1 = 310199; if that is below
                // adjustedEnd it becomes 310198, giving "bytes=3000-310198"; otherwise the end is
                // adjustedEnd - 1.
                if(adjustedEnd != Long.MAX_VALUE
                		&& TaskFacade.getInstance(null).getBinaryTaskMng().getHttpClient().a())
                {
                	long tmpEnd = adjustedStart + 307200L - 1;
                	if(tmpEnd < adjustedEnd)
                	{
                		tmpEnd -= 1;
                		end = String.valueOf(tmpEnd);
                	}
                	else
                	{
                		end = String.valueOf(adjustedEnd - 1);
                	}
                }
                // If the chunking branch was not taken and the end is bounded, the end string
                // parsed from the old header is kept unchanged.
                this.request.setHeader("Range", "bytes=" + adjustedStart + "-" + end);
                return true;
            }
        }
        return false;
    }

    @Override
    public void run()
    {
        // Lowers the priority of whichever thread runs this Runnable, so the transfer competes
        // less with foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try
        {
            if (callback != null)
                callback.c();
            // Returns only after the transfer ends; it throws ConnectException once retries stop.
            runWithRetries();
            if (callback != null)
                callback.d();
        }
        catch (Exception ex)
        {
        	// d() runs on failure too, so a caller waiting on d() is notified either way; the
        	// error callback follows it with a null payload.
        	if (callback != null)
        	{
        		callback.d();
                if (byteArrayCallback)
                    callback.a(ex, (byte[]) null);
                else
                    callback.b(ex, (String) null);
        	}
        }
    }
}
