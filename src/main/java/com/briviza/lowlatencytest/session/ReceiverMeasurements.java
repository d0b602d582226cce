/*
 * Static helpers read non-negative finite numbers from a stats map and derive cumulative averages
 * and loss. bitrate is the only stateful method, comparing bytesReceived with the previous call.
 */
package com.briviza.lowlatencytest.session;

import java.util.Map;

/** Converts cumulative WebRTC counters into receiver-only metrics. */
public final class ReceiverMeasurements {
    private Long previousBytes; private String previousStream; private double previousTime;
    /**
     * Unlike ReceiverIntervals.finite, negative values are rejected here too.
     */
    public static Double number(Map<String, Object> s,String k){Object v=s.get(k); if(!(v instanceof Number)) return null; double n=((Number)v).doubleValue(); return Double.isFinite(n)&&n>=0?n:null;}
    public static Long count(Map<String, Object> s,String k){Double n=number(s,k); return n==null?null:n.longValue();}
    public static Double ratioMs(Map<String,Object> s,String totalS,String eventsS){Double t=number(s,totalS),e=number(s,eventsS);return t==null||e==null||e<=0?null:t*1000/e;}
    /**
     * Loss is cumulative: 1 lost and 99 received give 1%.
     */
    public static Double lossPercent(Map<String,Object> s){Double lost=number(s,"packetsLost"),rx=number(s,"packetsReceived");return lost==null||rx==null||lost+rx<=0?null:lost*100/(lost+rx);}
    /**
     * Returns null on the first call, a stream change, non-increasing seconds or falling bytes.
     * The stored state is still replaced each call. For example, 125000 more bytes over 1 s gives
     * 1000000.
     */
    public Long bitrate(String stream,Map<String,Object> s,double seconds){Long bytes=count(s,"bytesReceived");Long bps=null;if(bytes!=null&&previousBytes!=null&&stream.equals(previousStream)&&seconds>previousTime&&bytes>=previousBytes)bps=Math.round(((double)(bytes-previousBytes))*8/(seconds-previousTime));previousBytes=bytes;previousTime=seconds;previousStream=stream;return bps;}
}
