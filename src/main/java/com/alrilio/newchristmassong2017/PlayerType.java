package com.alrilio.newchristmassong2017;

/**
 * How remote tracks are played. STREAM plays them straight from the network.
 */
public enum PlayerType
{
    STREAM
}
