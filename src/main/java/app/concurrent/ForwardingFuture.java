package app.concurrent;

/** A future that hands its work to the object that delegate() returns. */
public abstract class ForwardingFuture {
    public abstract Object delegate();
}
