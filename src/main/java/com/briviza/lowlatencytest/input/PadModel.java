package com.briviza.lowlatencytest.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure, Android-free model of the on-screen pad: the Xbox controls (position,
 * size), the finger→control ownership, the derived gamepad state, the look
 * surface on empty space, and slide-over between grouped buttons.
 *
 * <p>All coordinates are local UI pixels; the view owns scaling.</p>
 */
public final class PadModel {

    // Gamepad button bits.
    public static final int UP = 0x0100, DOWN = 0x0200, LEFT = 0x0400, RIGHT = 0x0800;
    public static final int START = 0x0040, SELECT = 0x0080, LB = 0x0010, RB = 0x0020;
    public static final int A = 0x0001, B = 0x0002, X = 0x0004, Y = 0x0008;
    // Keyboard-mode buttons: virtual SHIFT/CTRL + stick clicks.
    public static final int SHIFT = 0x4000, CTRL = 0x8000, LS = 0x1000, RS = 0x2000;
    /** Neutral stick axis value. */
    public static final int CENTRE = 32768;
    /** Grab radius multiplier for non-stick controls. */
    public static final double HIT_SCALE = 1.4;
    /** Max press duration still treated as a "tap". Past this it's a hold (no synthesised click). */
    public static final long TAP_MAX_MS = 350;

    /**
     * A single finger-down event, reported for diagnostics:
     * {@code took} is the control under the finger or {@code "none"},
     * {@code nearest}/{@code nearestReach} its closest control and normalised distance,
     * and {@code (x,y)} the touch point.
     */
    public static final class Touch {
        public final String took, nearest; public final double nearestReach; public final float x, y;
        Touch(String took, String nearest, double nearestReach, float x, float y) {
            this.took = took; this.nearest = nearest; this.nearestReach = nearestReach; this.x = x; this.y = y;
        }
    }

    /**
     * Immutable snapshot. Equality compares every field, so neutral() holds only with no buttons,
     * both sticks at CENTRE and both triggers at 0.
     */
    public static final class State {
        public static final State NEUTRAL = new State(0, CENTRE, CENTRE, CENTRE, CENTRE, 0, 0);
        public final int buttons;
        public final int lx, ly;
        public final int rx, ry;
        public final int lt, rt;
        public State(int b,int lx,int ly,int rx,int ry,int lt,int rt){buttons=b;this.lx=lx;this.ly=ly;this.rx=rx;this.ry=ry;this.lt=lt;this.rt=rt;}
        /** True only for the neutral state. */
        public boolean neutral(){ return equals(NEUTRAL); }
        @Override public boolean equals(Object o){ if(!(o instanceof State)) return false; State s=(State)o;
            return buttons==s.buttons&&lx==s.lx&&ly==s.ly&&rx==s.rx&&ry==s.ry&&lt==s.lt&&rt==s.rt; }
        @Override public int hashCode(){ return ((((buttons*31+lx)*31+ly)*31+rx)*31+ry)*31+lt*7+rt; }
        @Override public String toString(){ return "b="+buttons+" l="+lx+","+ly+" r="+rx+","+ry+" t="+lt+","+rt; }
    }

    /** One on-screen control. */
    public static final class Control {
        public final String name;
        public final int bit;
        public final boolean stick;       // analog thumbstick
        public final boolean leftStick;   // left stick, or LT for a trigger
        public final boolean trigger;     // analog trigger (255 while held, else digital bit)
        public float cx, cy, r;
        public boolean hidden;            // hidden by the layout
        public boolean off;               // inactive in the current mode (owns no touch)
        /** Per-control render opacity (0..1). */
        public float opacity = 0.6f;
        Control(String name,int bit,boolean stick,boolean leftStick,boolean trigger){
            this.name=name; this.bit=bit; this.stick=stick; this.leftStick=leftStick; this.trigger=trigger;
        }
        /** Distance of (x,y) from this control's centre in units of its radius. */
        double reach(float x,float y){ return Math.hypot(x-cx,y-cy)/r; }
        /** Grab radius in units of r: 1.3 for sticks, 1.4 for everything else. */
        double grab(){ return stick ? 1.3 : HIT_SCALE; }
        /**
         * Slide-over group: 1=D-PAD, 2=A B X Y, 0=not grouped.
         */
        int group(){
            // Only the D-pad and A/B/X/Y form groups. Sticks and triggers have bit 0, fall into
            // group 0 and never take part in slide-over.
            if((bit&0xF00)!=0) return 1;                     // UP/DOWN/LEFT/RIGHT → d-pad
            if((bit&0x00F)!=0) return 2;                     // A/B/X/Y → ABXY
            return 0;
        }

        /**
         * True if a finger on this control also drives a look track: every non-stick control
         * except the D-pad, START/SELECT and SHIFT/CTRL.
         */
        public boolean lookThrough(){ return !stick && (bit&0x0000CFC0)==0; }
        /** Group name shown for this control. */
        public String groupName(){
            // Order matters: sticks and LS/RS are matched first, since their bits lie outside
            // every mask tested below and would otherwise reach "SHIFT CTRL".
            if(stick && leftStick) return "LEFT STICK";
            if(stick) return "RIGHT STICK";
            if(bit==LS) return "LEFT STICK";                        // click (press), not analog tilt
            if(bit==RS) return "RIGHT STICK";
            if(trigger || (bit&0x30)!=0) return "SHOULDERS";        // LT/RT + LB/RB
            if((bit&0x0F00)!=0) return "D-PAD";
            if((bit&0x000F)!=0) return "A B X Y";
            if((bit&0x00C0)!=0) return "SELECT START";
            return "SHIFT CTRL";                                    // virtual keys (SHIFT/CTRL)
        }
    }

    /** A tracked pointer: its down point/time and last position. */
    private static final class Track {
        long downMs;
        float downX, downY;
        boolean dragging;
        float lastX, lastY;
        final boolean empty;              // started on an empty surface (the look pointer)
        Track(boolean empty){ this.empty=empty; }
    }

    /** The 20 controls, in registration order. */
    public final Control[] controls = new Control[]{
            new Control("L",0,    true,true, false),
            new Control("R",0,    true,false,false),
            new Control("UP",UP, false,false,false), new Control("DOWN",DOWN,false,false,false),
            new Control("LEFT",LEFT,false,false,false), new Control("RIGHT",RIGHT,false,false,false),
            new Control("A",A,false,false,false), new Control("B",B,false,false,false),
            new Control("X",X,false,false,false), new Control("Y",Y,false,false,false),
            new Control("LB",LB,false,false,false), new Control("RB",RB,false,false,false),
            new Control("LT",0,   false,true, true), new Control("RT",0,false,false, true),
            new Control("SELECT",SELECT,false,false,false), new Control("START",START,false,false,false),
            new Control("SHIFT",SHIFT,false,false,false), new Control("CTRL",CTRL,false,false,false),
            new Control("LS",LS,false,false,false), new Control("RS",RS,false,false,false),
    };

    /**
     * pointerId -> held control. Fingers on empty space never appear here, so they never reach
     * state() or activePointers().
     */
    private final Map<Integer,Control> owner = new HashMap<>();
    private final Map<Integer,float[]> pos = new HashMap<>();    // pointerId -> last local position

    /**
     * A stick offset shorter than this, in radius units, reads as centred on both axes.
     */
    private float deadzone = 0.10f;                          // stick deadzone, fraction of the stick radius
    // Movement (px) beyond which an empty-surface touch becomes a look drag instead of a tap.
    private float tapSlopPx = 40f;

    private final Map<Integer, Track> tracks = new HashMap<>();  // pointerId -> track (look pointer or look-through control)
    private int lookPointer = -1;                    // pointer driving the look surface, or -1

    private final Map<Integer,float[]> origin = new HashMap<>();  // pointerId -> floating left-stick origin
    private final Map<Integer,Boolean> floating = new HashMap<>(); // empty-surface pointers while another one looks
    private boolean floatingLeftStick;       // left stick re-centres where it is touched
    private boolean keyboardMode;            // SHIFT/CTRL are active
    private State physical = State.NEUTRAL;  // state of a physical controller, merged into state()

    // Accumulated look delta and a pending tap, drained by the caller.
    private float pendingDx, pendingDy;
    private float[] pendingTap;

    /**
     * SHIFT and CTRL start off.
     */
    public PadModel(){ setKeyboardMode(false); }

    /** Current centre of a stick — its touch origin when it floats, else its fixed home. */
    public float[] stickCentre(Control c){
        // Only a finger holding the stick with a recorded origin moves its centre, and origins
        // exist only for the left stick while floating was on at finger-down.
        if(c.stick) for(Map.Entry<Integer,Control> e:owner.entrySet()){
            if(e.getValue()==c){ float[] o=origin.get(e.getKey()); if(o!=null) return o; }
        }
        return new float[]{c.cx,c.cy};                       // not floating → its home slot
    }

    /** All controls sharing this control's group name. */
    public List<Control> groupOf(Control c){
        List<Control> list=new ArrayList<>();
        for(Control o:controls) if(o.groupName().equals(c.groupName())) list.add(o);
        return list;
    }

    // ---- layout convenience (controls accessed by name) ----
    /** Control under a local point, skipping hidden ones. */
    public Control controlAt(float x,float y){ return controlAt(x,y,false); }

    /** Closest control within its grab radius. Hidden controls are skipped unless allowHidden. */
    public Control controlAt(float x,float y,boolean allowHidden){
        // Reach is divided by each control's radius, so closeness is relative to size. On a tie
        // the earlier control in registration order wins. Off controls are skipped even with
        // allowHidden.
        Control best=null; double br=Double.MAX_VALUE;
        for(Control c:controls){ if(c.off || (c.hidden&&!allowHidden)) continue;
            double d=c.reach(x,y);
            if(d<=c.grab() && d<br){ br=d; best=c; }
        }
        return best;
    }
    /** The nearest visible, active control to a point (falls back to the first control). */
    public Control nearest(float x,float y){
        Control best=null; for(Control c:controls){ if(c.hidden || c.off) continue; if(best==null||c.reach(x,y)<best.reach(x,y)) best=c; }
        // Falls back to controls[0] when every control is hidden or off, so the result is never
        // null; down() reads n.name without a check.
        return best==null ? controls[0] : best;
    }
    /** Look a control up by name (for layouts in {@link PadLayout}). */
    public Control control(String name){ for(Control c:controls) if(c.name.equals(name)) return c; return null; }

    /**
     * Apply the default landscape layout scaled to the canvas size (w,h), then the optional preset.
     */
    public void layout(float w,float h){ layout(w,h,null); }
    public void layout(float w,float h,PadLayout preset){
        defaultLayout(w,h);
        // Runs after the default positions and before the preset, so every layout starts fully
        // shown at 0.6 opacity and the preset overrides both.
        for(Control c:controls){ c.hidden=false; c.opacity=0.6f; }
        if(preset!=null) preset.apply(this,w,h);
    }

    private void defaultLayout(float w,float h){
        // Radii scale with the shorter side. At 1920x1080, m=1080, so the sticks get r=183.6 at
        // y=734.4, with L at x=307.2 and R at x=1612.8.
        float m=Math.min(w,h);
        // sticks
        float lcx=0.16f*w; float scy=0.68f*h; float sr=0.17f*m;
        set("L", lcx, scy, sr);
        float rcx=0.84f*w;
        set("R", rcx, scy, sr);
        // d-pad
        float dcx=0.33f*w; float dcy=h*0.7f; float dr=0.085f*m, dgap=dr*1.4f, dsz=dr*0.7f;
        set("UP",   dcx, dcy-dgap, dsz);
        set("DOWN", dcx, dcy+dgap, dsz);
        set("LEFT", dcx-dgap, dcy, dsz);
        set("RIGHT",dcx+dgap, dcy, dsz);
        // face buttons
        float vcx=0.67f*w; float vcy=0.42f*h; float br=0.09f*m, gap=1.4f*br, bsz=br*0.7f;
        set("A", vcx, vcy+gap, bsz);
        set("B", vcx+gap, vcy, bsz);
        set("X", vcx-gap, vcy, bsz);
        set("Y", vcx, vcy-gap, bsz);
        // shoulders: LT+LB left, RT+RB right.
        set("LT", 0.07f*w, 0.14f*h, 0.08f*m);
        set("LB", 0.19f*w, 0.14f*h, 0.08f*m);
        set("RB", 0.81f*w,0.14f*h, 0.08f*m);
        set("RT", 0.93f*w,0.14f*h, 0.08f*m);
        // centre: START+SELECT above; virtual SHIFT (left) and CTRL (bottom).
        set("SELECT", 0.43f*w,0.12f*h, m*0.06f);
        set("START", 0.57f*w, 0.12f*h, m*0.06f);
        set("SHIFT", 0.06f*w, 0.36f*h, 0.075f*m);
        set("CTRL",  w*0.3f,h*0.92f, 0.065f*m);
        // stick clicks above the sticks.
        set("LS", lcx, vcy, m*0.055f);
        set("RS", rcx, vcy, m*0.055f);
    }

    /**
     * Updates every control with that name; an unknown name changes nothing.
     */
    private void set(String n,float x,float y,float r){ for(Control c:controls) if(c.name.equals(n)){ c.cx=x; c.cy=y; c.r=r; } }
    /** Test-layout placement: reposition a button by name. */
    public void place(String n,float x,float y,float r){ set(n,x,y,r); }

    // ---- interaction (ids are stable per finger, coords local) ----
    /** Set the radius (px) for what counts as a TAP vs a drag. */
    public void setTapSlopPx(float px){ tapSlopPx=px; }
    public boolean lookActive(){ return lookPointer >= 0; }
    /** Current look pointer position (local px), or null. */
    public float[] lookPosition(){ Track t=tracks.get(lookPointer); return t!=null?new float[]{t.lastX,t.lastY}:null; }

    /** Finger down at local (x,y). */
    public void down(int id,float x,float y){ down(id,x,y,0); }
    /** Finger down with an event timestamp (ms). The timestamp lets a quick look TAP (down then quick
     *  up, no drag) be reported as a tap. */
    public void down(int id,float x,float y,long tsMs){
        // The nearest control and its reach are logged even when nothing is within grab range.
        Control c=controlAt(x,y); Control n=nearest(x,y);
        lastDown=new Touch(c!=null?c.name:"none", n.name, n.reach(x,y), x, y);
        // A finger off every control owns nothing. The first such finger becomes the look pointer;
        // later ones are only marked floating and can claim a D-pad or A/B/X/Y control by sliding
        // onto it.
        if(c!=null){
            // A control hit directly owns its finger.
            owner.put(id,c); pos.put(id,new float[]{x,y});
            // FLOATING: the left stick's centre becomes the touch point.
            if(c.stick && c.leftStick && floatingLeftStick){
                // The origin is taken only at finger-down, so toggling floating later leaves
                // fingers already on the stick unchanged.
                origin.put(id, new float[]{x,y});
            }
            // Look-through controls also get a track, so one finger can hold the button and drag
            // the view.
            if(c.lookThrough()) track(id,x,y,tsMs,false);
        } else {
            // EMPTY: first empty contact becomes the look pointer; later ones are remembered as floating.
            if(lookPointer<0){ lookPointer=id; track(id,x,y,tsMs,true); }
            else floating.put(id,Boolean.TRUE);
        }
    }
    /** Register a track starting at (x,y). */
    private void track(int id,float x,float y,long tsMs,boolean isLook){
        // The down point is the reference for the tap-slop test and the position of a tap reported
        // by up().
        Track t=new Track(isLook); t.downX=t.lastX=x; t.downY=t.lastY=y; t.downMs=tsMs;
        tracks.put(id,t);
    }

    // ---- diagnostics for the touch log ----
    /** The control the most recent finger-down landed on (read once, drained). */
    private Touch lastDown;
    /** Drain the most recent finger-down result, or null if none since last read. */
    public Touch takeLastDown(){ Touch t=lastDown; lastDown=null; return t; }
    /** The most recent slide-over ("from>to"), or null. */
    private String lastSlide;
    public String takeLastSlide(){ String s=lastSlide; lastSlide=null; return s; }

    /**
     * Slide-over: a finger moving onto a grouped control (D-pad or ABXY) takes it over if it
     * already holds a control of the same group, or if it is an idle look pointer or a floating finger.
     */
    private void slideOn(int id,float x,float y){
        // A finger holding a grouped control may switch only within that group; a finger holding
        // any other control never slides.
        Control from=owner.get(id);
        Control to=controlAt(x,y);
        if(to==null || to.group()==0 || to==from) return;
        if(from!=null){
            if(from.group()==to.group()){ owner.put(id,to); lastSlide=from.name+">"+to.name; }
            return;
        }
        // An unowned finger may claim the control only as the look pointer before it starts
        // dragging, or as a floating finger. Once a look drag has begun the finger stays on the
        // view.
        Track t=tracks.get(id);
        boolean idleLook = id==lookPointer && t!=null && !t.dragging;
        if(idleLook || floating.containsKey(id)){
            floating.remove(id);
            // Claiming ends the look: the track is dropped and the look slot freed for the next
            // empty contact.
            if(idleLook){ tracks.remove(id); lookPointer=-1; }
            owner.put(id,to); pos.put(id,new float[]{x,y});
            lastSlide="none>"+to.name;
            // The new track has timestamp 0 and is not the look pointer, so up() never turns it
            // into a tap.
            if(to.lookThrough()) track(id,x,y,0,false);
        }
    }

    public void move(int id,float x,float y){
        // Runs first so ownership is settled before the position and track below are updated.
        slideOn(id,x,y);   // re-evaluate/claim grouped controls first
        if(owner.containsKey(id)){ pos.put(id,new float[]{x,y}); }
        Track t=tracks.get(id);
        if(t!=null){
            // A finger holding an A/B/X/Y button while over an A/B/X/Y control re-bases its track instead of dragging.
            Control ob = owner.get(id);
            Control on = controlAt(x,y);
            // While a finger rolls across the face buttons its track is re-based on every move, so
            // no look delta builds up and the slop test restarts from the latest point.
            boolean inFace = ob!=null && ob.group()==2 && on!=null && on.group()==2;
            if(inFace){ t.dragging=false; t.lastX=x; t.downX=x; t.lastY=y; t.downY=y; return; }
            // Accumulate look delta once past the tap threshold.
            if(t.dragging){ pendingDx+=x-t.lastX; pendingDy+=y-t.lastY; t.lastX=x; t.lastY=y; return; }
            // With the default 40 px slop, a move to 30 px from the down point changes nothing; at
            // 50 px the track starts dragging.
            if(Math.hypot(x-t.downX,y-t.downY)<=tapSlopPx) return;            // still inside the tap radius
            // The last point jumps to here, so the distance covered inside the slop never enters
            // the look delta.
            t.dragging=true; t.lastX=x; t.lastY=y;                        // a deliberate drag → look
        }
    }

    public void up(int id){ up(id,0); }
    /** Finger up; a short, undragged look touch becomes a pending tap at its down point. */
    public void up(int id,long tsMs){
        // Every per-pointer map is cleared; an unknown id changes nothing.
        owner.remove(id); pos.remove(id); floating.remove(id); origin.remove(id);
        Track t=tracks.remove(id);
        // The look slot is freed but a finger still marked floating is not promoted; the next new
        // empty contact becomes the look pointer.
        if(id==lookPointer){
            // up(id) passes 0, so with a non-negative down timestamp the duration test always
            // passes. Only a look touch that never left the slop becomes a tap.
            if(t!=null && !t.dragging && tsMs-t.downMs<=TAP_MAX_MS) pendingTap=new float[]{t.downX,t.downY};
            lookPointer=-1;
        }
    }

    /**
     * lastDown and lastSlide are left for their readers to drain.
     */
    public void cancelAll(){
        owner.clear(); pos.clear(); tracks.clear(); floating.clear(); origin.clear();
        lookPointer=-1;
        pendingDy=0f; pendingDx=0f;
        pendingTap=null;
    }

    public void setFloatingLeftStick(boolean on){ floatingLeftStick=on; }
    public boolean keyboardMode(){ return keyboardMode; }
    /** SHIFT/CTRL are only active in keyboard mode. */
    public void setKeyboardMode(boolean on){
        keyboardMode=on;
        // Off controls are skipped by controlAt() and nearest(), so this affects only new touches;
        // a finger already holding SHIFT or CTRL keeps it until up.
        for(Control c:controls) c.off = !on && (c.bit&(SHIFT|CTRL))!=0;
    }
    public boolean floatingLeftStick(){ return floatingLeftStick; }

    /**
     * Null is stored as NEUTRAL, so state() always has a physical state to read.
     */
    public void setPhysical(State s){ physical = s==null ? State.NEUTRAL : s; }
    public State physical(){ return physical; }
    /**
     * Counts only fingers that hold a control.
     */
    public int activePointers(){ return owner.size(); }

    /** Whole-pixel look delta since the last call; the fraction carries over. */
    public int[] takeLook(){
        // The cast truncates toward zero, so the carried fraction keeps its sign: 2.7 returns 2
        // and keeps 0.7, and -2.7 returns -2 and keeps -0.7.
        int dx=(int)pendingDx, dy=(int)pendingDy;
        pendingDx-=dx; pendingDy-=dy;
        return new int[]{dx,dy};
    }
    /**
     * True exactly when takeLook() would return a non-zero component.
     */
    public boolean lookPending(){ return Math.abs(pendingDx)>=1f || Math.abs(pendingDy)>=1f; }
    public float[] takeTap(){ float[] t=pendingTap; pendingTap=null; return t; }
    public boolean tapPending(){ return pendingTap!=null; }

    /** The gamepad state from the touched controls, merged with a non-neutral physical controller. */
    public State state(){
        int buttons=0, lt=0, rt=0;
        int lx=CENTRE, ly=CENTRE, rx=CENTRE, ry=CENTRE;
        for(Map.Entry<Integer,Control> e:owner.entrySet()){
            Control c=e.getValue(); float[] p=pos.get(e.getKey());
            if(c.stick){
                float[] o=origin.get(e.getKey());
                float ox=o!=null?o[0]:c.cx, oy=o!=null?o[1]:c.cy;
                double dx=(p[0]-ox)/c.r, dy=(p[1]-oy)/c.r;
                double len=Math.hypot(dx,dy);
                // Clamped to the unit circle, so a finger beyond the ring gives full deflection in
                // its direction.
                if(len>1.0){ dx/=len; dy/=len; len=1.0; }
                // The deadzone is radial and not rescaled. With r=100, a finger 5 px off centre
                // reads neutral, and 50 px right gives dx=0.5, axis 49152.
                if(len<deadzone){ dx=0; dy=0; }
                // -1 maps to 1, 0 to 32768 and 1 to 65535. Screen y grows downward, so a finger
                // below centre gives ly above 32768.
                int ax=axis(dx), ay=axis(dy);
                // If two fingers hold the same stick, whichever HashMap iteration reaches last
                // wins.
                if(c.leftStick){ lx=ax; ly=ay; } else { rx=ax; ry=ay; }
            } else if(c.trigger){
                // Touch triggers are binary: 255 while held, 0 otherwise.
                if(c.leftStick) lt=255; else rt=255;
            } else buttons|=c.bit;
        }
        State ph=physical;
        if(!ph.neutral()){
            buttons|=ph.buttons;
            // a touched stick wins over the physical one
            if(lx==CENTRE && ly==CENTRE){ lx=ph.lx; ly=ph.ly; }
            if(rx==CENTRE && ry==CENTRE){ rx=ph.rx; ry=ph.ry; }
            // Triggers take the larger of touch and physical; buttons are OR-ed above.
            lt=Math.max(lt,ph.lt); rt=Math.max(rt,ph.rt);
        }
        return new State(buttons,lx,ly,rx,ry,lt,rt);
    }

    /** Map -1..1 to the 0..65535 axis range (centre 32768). */
    static int axis(double v){ return (int)Math.max(0L,Math.min(65535L,Math.round(v*32767.0+32768.0))); }
}
