/*
 * Records calls across a decoder boundary and the output callbacks that follow, then hands them
 * out in batches. enter marks a call as open; returned turns it into a numbered Call record and
 * clears that mark; callback records each output as a numbered Output. Both kinds go into
 * fixed-size rings. sample drains what was published since the previous sample and reports how
 * long any still-open call has been open.
 */
package com.briviza.lowlatencytest.session;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Fixed-size decoder-boundary exchange. */
public final class DecoderBoundaryMeasurements {
    private final Ring<Call> calls; private final Ring<Output> callbacks;
    /**
     * Set by enter and cleared by returned, so a non-null value means a call has entered and not
     * yet returned. It is volatile so that sample sees the latest value.
     */
    private volatile InFlight inFlight;

    public DecoderBoundaryMeasurements() { this(512); }
    DecoderBoundaryMeasurements(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Positive capacity required");
        calls = new Ring<>(capacity); callbacks = new Ring<>(capacity);
    }
    public void enter(long observerNs, long mediaNs) { inFlight = new InFlight(observerNs, mediaNs); }
    public void returned(long entryNs, long returnNs, long mediaNs, String status,
                         Integer code, String exception, long preparationNs) {
        long buildStartNs = System.nanoTime();
        Call call = new Call(calls.next(), entryNs, returnNs, mediaNs, status, code, exception);
        // Adds the time spent building this record to the caller's own preparation time, so the
        // figure covers all observer work around the call.
        call.observerPreparationNs = preparationNs + System.nanoTime() - buildStartNs;
        calls.publish(call);
        inFlight = null;
    }
    public void callback(long monoNs, long mediaNs) {
        callbacks.publish(new Output(callbacks.next(), monoNs, mediaNs));
    }
    public Map<String, Object> sample(long nowNs) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("calls", calls.drain()); values.put("callbacks", callbacks.drain());
        InFlight current = inFlight; Object open = null;
        if (current != null) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("observerEntryMonoNs", current.observerEntryNs);
            value.put("mediaNs", current.mediaNs);
            // Null rather than a negative duration if the sample time is earlier than the entry
            // time.
            value.put("openDurationNs", nowNs >= current.observerEntryNs ? nowNs - current.observerEntryNs : null);
            open = value;
        }
        values.put("inFlight", open); return values;
    }
    private abstract static class Event { final long sequence; Event(long v){ sequence=v; } abstract Map<String,Object> values(); }
    private static final class InFlight { final long observerEntryNs; final long mediaNs; InFlight(long e, long m){ observerEntryNs=e; mediaNs=m; } }
    private static final class Call extends Event {
        final long entryNs, returnNs, mediaNs; final String status; final Integer statusCode; final String exception; long observerPreparationNs;
        Call(long s,long e,long r,long m,String st,Integer c,String x){super(s);entryNs=e;returnNs=r;mediaNs=m;status=st;statusCode=c;exception=x;}
        Map<String,Object> values(){Map<String,Object>v=new LinkedHashMap<>();v.put("sequence",sequence);v.put("entryMonoNs",entryNs);v.put("returnMonoNs",returnNs);v.put("durationNs",returnNs>=entryNs?returnNs-entryNs:null);v.put("mediaNs",mediaNs);v.put("mediaTimestampUs",mediaNs/1_000);v.put("status",status);v.put("statusCode",statusCode);v.put("exception",exception);v.put("observerPreparationNs",observerPreparationNs);return v;}
    }
    private static final class Output extends Event { final long monoNs; final long mediaNs; Output(long s,long t,long m){super(s);monoNs=t;mediaNs=m;} Map<String,Object> values(){Map<String,Object>v=new LinkedHashMap<>();v.put("sequence",sequence);v.put("monoNs",monoNs);v.put("mediaNs",mediaNs);v.put("mediaTimestampUs",mediaNs/1_000);return v;} }
    private static final class Ring<T extends Event> {
        private final AtomicReferenceArray<T> slots; private volatile long published; private long consumed, omittedTotal;
        /**
         * Sequence s lives in slot (s-1) mod capacity, so with capacity 512 sequences 1 and 513
         * share slot 0. next only proposes a number; drain sees the record once publish stores it
         * and advances published.
         */
        Ring(int s){slots=new AtomicReferenceArray<>(s);} long next(){return published+1;} void publish(T v){slots.set((int)((v.sequence-1)%slots.length()),v);published=v.sequence;}
        /**
         * Reads from the first unread sequence, but never more than one ring's worth back. With
         * capacity 512, nothing read yet and 600 published, it starts at 89 and counts 88 as
         * omitted. A slot holding a record with a different sequence was overwritten and also
         * counts as omitted; omittedTotal adds these up across drains.
         */
        Map<String,Object> drain(){long end=published,start=Math.max(consumed+1,end-slots.length()+1),omitted=Math.max(0,start-consumed-1);List<Map<String,Object>>list=new ArrayList<>();for(long s=start;s<=end;++s){T v=slots.get((int)((s-1)%slots.length()));if(v!=null&&v.sequence==s)list.add(v.values());else ++omitted;}consumed=end;omittedTotal+=omitted;Map<String,Object>r=new LinkedHashMap<>();r.put("total",end);r.put("events",list);r.put("omittedEvents",omitted);r.put("omittedTotal",omittedTotal);return r;}
    }
}
