package net.dranolia.core;

public final class R {
    private R() {}
}
