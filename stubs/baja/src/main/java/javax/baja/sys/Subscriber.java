// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the events of the components it subscribes to, on the thread that made the change.
 * Subclasses override event().
 */
public class Subscriber
{
  public Subscriber() {}

  /** Called for each event of a subscribed component (allowed by the mask). */
  public void event(BComponentEvent event) {}

  public void subscribe(BComponent c) { subscribe(c, 0, null); }
  public void subscribe(BComponent c, int depth) { subscribe(c, depth, null); }

  /** Subscribes to the component (and to its descendants down to depth levels). */
  public void subscribe(BComponent c, int depth, Context cx)
  {
    if (c == null) return;
    if (!subscriptions.contains(c)) subscriptions.add(c);
    c.addSubscriber(this);
    if (depth > 0) for (BComponent k : c.getChildComponents()) subscribe(k, depth - 1, cx);
  }

  public void subscribe(BComponent[] cs) { for (BComponent c : cs) subscribe(c); }

  public void unsubscribe(BComponent c)
  {
    if (c == null) return;
    subscriptions.remove(c);
    c.removeSubscriber(this);
  }

  public void unsubscribe(BComponent[] cs) { for (BComponent c : cs) unsubscribe(c); }

  public void unsubscribeAll()
  {
    for (BComponent c : subscriptions) c.removeSubscriber(this);
    subscriptions.clear();
  }

  public BComponent[] getSubscriptions() { return subscriptions.toArray(new BComponent[0]); }

  public boolean isSubscribed(BComponent c) { return subscriptions.contains(c); }

  public BComponentEventMask getMask() { return mask; }
  public void setMask(BComponentEventMask mask) { this.mask = mask == null ? BComponentEventMask.ALL : mask; }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  void deliver(BComponentEvent event)
  {
    if (enabled && mask.includes(event.getId())) event(event);
  }

  private final CopyOnWriteArrayList<BComponent> subscriptions = new CopyOnWriteArrayList<>();
  private volatile BComponentEventMask mask = BComponentEventMask.ALL;
  private volatile boolean enabled = true;
}
