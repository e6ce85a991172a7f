package app.channel;

/** Stavy hlídače. */
public enum ObserverState { DOMA, PRYC, BLIZIM_SE, SPLNENO, CEKA_NA_POLOHU }
