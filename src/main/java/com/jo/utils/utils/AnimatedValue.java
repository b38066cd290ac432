/*
 * Moves a float between two bounds over time, one step per Animate call scaled by elapsed seconds,
 * either at constant speed or through Common.smoothJoin. Init or the constructor sets bounds,
 * start value, direction, speed and mode; Replay restarts from a new value while keeping them; Set
 * copies every field from another instance. Direction flips at each bound when
 * GoForwardThenBackward is set; otherwise only a backward run that reaches ValueA ends the
 * animation, after which Animate returns CurrentValue unchanged until Replay or Init.
 */
package com.jo.utils.utils;

import com.telveza.utils.math.Common;

public class AnimatedValue {
	
    /**
     * Lower bound after Init, which swaps its arguments so ValueA is never above ValueB; the field
     * is public, so direct writes skip that ordering.
     */
    public float ValueA ; 
    public float ValueB ;
    
    /**
     * Neither Init nor Replay clamps this; the first Animate step that passes a bound clamps or
     * snaps it to that bound.
     */
    public float CurrentValue ;
    public boolean GoForwardThenBackward ; // play forward then play backward 
    public float AnimationSpeed ;
    // speed up from ValueA to ValueB then go back from ValueB to ValueA
    private boolean GoingForward = true ;
    
    public static final int ANIMATION_TYPE_LINEAR = 0 ;
    public static final int ANIMATION_TYPE_SMOOTH = 1 ;
    private int AnimationType = ANIMATION_TYPE_LINEAR ;
    
    public static final int STATUS_ANIMATION_PLAYING = 0 ;
    public static final int STATUS_ANIMATION_OVER = 1 ;

    private int AnimationStatus = STATUS_ANIMATION_PLAYING ;
    
    public AnimatedValue (final float currentvalue  ,final float valueA , final float valueB , final boolean goingforward , final float animSpeed , final boolean forwardThenBackward , final int type ) {
        Init (currentvalue , valueA , valueB , goingforward , animSpeed , forwardThenBackward , type);
    }

    public AnimatedValue (final AnimatedValue source ) {
        Set (source);    
    }

    /**
     * Passing 5 and 2 as the bounds stores ValueA 2 and ValueB 5; status is reset to playing so a
     * finished animation runs again.
     */
    public void Init (final float currentvalue  ,final float valueA , final float valueB , final boolean goingforward , final float animSpeed , final boolean forwardThenBackward , final int type ) {
        float a = valueA ;
        float b = valueB ;
        if (a > b ) {
            float tmp = a ; 
            a = b ;
            b = tmp ;
        }
        ValueA = a ;
        ValueB = b ;
        CurrentValue = currentvalue ;
        GoingForward = goingforward ;
        AnimationType = type ;
        AnimationStatus = STATUS_ANIMATION_PLAYING ;
        AnimationSpeed = animSpeed ;
        GoForwardThenBackward = forwardThenBackward ;
    }
    
    public void Replay (final float currentvalue  ,final boolean goingforward) {
        CurrentValue = currentvalue ;
        AnimationStatus = STATUS_ANIMATION_PLAYING ;
        GoingForward = goingforward ;
    }
    
    public void Set (final AnimatedValue source) {
        AnimationStatus = source.AnimationStatus ;
        ValueA = source.ValueA;
        ValueB = source.ValueB ;
        CurrentValue = source.CurrentValue ;        
        AnimationSpeed = source.AnimationSpeed ;
        GoForwardThenBackward = source.GoForwardThenBackward ;
        GoingForward = source.GoingForward ;
        AnimationType = source.AnimationType ;
    }

    /**
     * Overwrites CurrentValue first, so a value changed outside this object is the one stepped
     * from.
     */
    public float Animate (final float currentValue , final float elapsedtimesecond) {
        CurrentValue = currentValue ;
        return Animate (elapsedtimesecond);
    }

    
    public float Animate (final float elapsedtimesecond)
    {
        if (AnimationStatus == STATUS_ANIMATION_OVER) return CurrentValue ;
        if (GoingForward) {
            if (AnimationType == ANIMATION_TYPE_LINEAR) {
                // Linear step is speed times elapsed time: speed 50 and 0.1 s add 5.
                CurrentValue += AnimationSpeed * elapsedtimesecond ;
                if (CurrentValue > ValueB) {
                    CurrentValue = ValueB ;
                    if (GoForwardThenBackward) 
                        GoingForward = false ;
                }
            } else {
                // Snap threshold is 1% of the span: with bounds 0 and 200, any value above 198
                // after the smoothJoin step is set to 200 and counts as reaching the end.
                float ratio = 0.01f * (ValueB - ValueA) ;
                CurrentValue = Common.smoothJoin (CurrentValue , ValueB , AnimationSpeed * elapsedtimesecond) ;
                if (CurrentValue > ValueB - ratio ){
                    CurrentValue = ValueB ;
                    if (GoForwardThenBackward) 
                        GoingForward = false ;
                }
            } 
        }
        else{
            if (AnimationType == ANIMATION_TYPE_LINEAR) {
                CurrentValue -= AnimationSpeed * elapsedtimesecond ;
                // Reaching ValueA either turns the run forward again or, for a one-way animation,
                // marks it over.
                if (CurrentValue < ValueA) {
                    CurrentValue = ValueA ;
                    if (GoForwardThenBackward)
                        GoingForward = true ;
                    else 
                        AnimationStatus = STATUS_ANIMATION_OVER ;
                }
            } else {
                float ratio = 0.01f * (ValueB - ValueA) ;
                CurrentValue = Common.smoothJoin (CurrentValue , ValueA , AnimationSpeed * elapsedtimesecond) ;
                if (CurrentValue < ValueA + ratio ){
                    CurrentValue = ValueA ;
                    if (GoForwardThenBackward)
                        GoingForward = true ;
                    else 
                        AnimationStatus = STATUS_ANIMATION_OVER ;
                }
            }
        }
        
        return CurrentValue ;
    }
        

}
