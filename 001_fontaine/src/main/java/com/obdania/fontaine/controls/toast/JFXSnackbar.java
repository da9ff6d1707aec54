/*
 * Shows toast nodes one at a time inside a host pane, fading and sliding each in from just past
 * the top or bottom edge. Events come in through enqueue, which is also the handler for SNACKBAR
 * events fired at this node. enqueue starts at most one processing chain on the FX thread.
 * processSnackbar polls the next event and show plays its open animation; for a timed event, a
 * pause then calls close, and the close animation's end calls processSnackbar again. The chain
 * runs until the queue is empty and clears processingQueue. refreshPopup re-places the node
 * whenever the container's size, its own bounds or the position changes.
 */
package com.obdania.fontaine.controls.toast;

import java.time.Instant;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * A snackbar (after JFoenix's) that shows its toasts one after the other at the top or the bottom of its container.
 * A toast whose message is showing or waiting is not queued twice; toasts can be suppressed for good or for a while.
 */
public class JFXSnackbar extends Group {

    private static final String DEFAULT_STYLE_CLASS = "jfx-snackbar";

    public enum ToastPosition {
        TOP, BOTTOM
    }

    private final Pane snackbarContainer;
    private final Pane content;
    /**
     * Spline easing shared by the opacity and translateY key values of both the open and the close
     * animation.
     */
    private final Interpolator easeInterpolator = Interpolator.SPLINE(0.250, 0.100, 0.250, 1.000);

    /**
     * Set by the enqueue call that starts the chain, and cleared only when processSnackbar polls
     * an empty queue, so two runLater chains never run together.
     */
    private final AtomicBoolean processingQueue = new AtomicBoolean(false);
    /**
     * A concurrent queue because enqueue may run off the FX thread; the duplicate check, offer and
     * poll are also done while holding the lock on this.
     */
    private final ConcurrentLinkedQueue<SnackbarEvent> eventQueue = new ConcurrentLinkedQueue<>();

    private ToastPosition position = ToastPosition.BOTTOM;
    /**
     * Volatile because enqueue reads these fields on whatever thread calls it.
     */
    private volatile boolean suppress = false;
    /**
     * Instant.MIN means no time window: Instant.now().isBefore(Instant.MIN) is false, so nothing
     * is dropped until suppressBefore is called.
     */
    private volatile Instant suppressUntil = Instant.MIN;

    /**
     * Set only by processSnackbar, so while a toast closes it still holds that toast; null once
     * the queue has run dry.
     */
    private SnackbarEvent currentEvent;
    private PseudoClass activePseudoClass;
    private Timeline openAnimation;
    /**
     * Set only after the open animation ends and cleared by close, so a repeated message during
     * slide-in or close restarts no timer.
     */
    private PauseTransition pauseTransition;

    public JFXSnackbar(Pane snackbarContainer) {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        content = new StackPane();
        content.getStyleClass().add("jfx-snackbar-content");
        getChildren().add(content);
        // Unmanaged so that the container's layout leaves it alone: refreshPopup sets layoutX and
        // layoutY itself. Hidden until the open animation's 10 ms frame.
        setManaged(false);
        setVisible(false);

        this.snackbarContainer = snackbarContainer;
        snackbarContainer.getChildren().add(this);
        // Any change in the container's size or the toast's own bounds, such as new content,
        // re-centres it.
        snackbarContainer.heightProperty().addListener((o, oldVal, newVal) -> refreshPopup());
        snackbarContainer.widthProperty().addListener((o, oldVal, newVal) -> refreshPopup());
        layoutBoundsProperty().addListener((o, oldVal, newVal) -> refreshPopup());

        // Firing a SnackbarEvent at this node has the same effect as calling enqueue.
        addEventHandler(SnackbarEvent.SNACKBAR, this::enqueue);
    }

    /**
     * A Group sizes to its children, so the width is set on the content pane.
     */
    public void setPrefWidth(double width) {
        content.setPrefWidth(width);
    }

    public double getPrefWidth() {
        return content.getPrefWidth();
    }

    public ToastPosition getPosition() {
        return position;
    }

    public void setPosition(ToastPosition position) {
        // The new edge is used for layout at once; the hidden offset of a running animation was
        // taken when it was built.
        this.position = position;
        refreshPopup();
    }

    public boolean isSuppress() {
        return suppress;
    }

    /**
     * @param suppress true drops every toast until it is set back to false.
     */
    public void setSuppress(boolean suppress) {
        this.suppress = suppress;
    }

    /**
     * Drop every toast that comes within the given time from now.
     */
    public void suppressBefore(java.time.Duration duration) {
        // Each call replaces the end time, so a shorter second call also shortens the window;
        // suppressBefore(Duration.ofSeconds(5)) drops toasts for the next five seconds.
        this.suppressUntil = Instant.now().plus(duration);
    }

    public SnackbarEvent getCurrentEvent() {
        return currentEvent;
    }

    public void enqueue(SnackbarEvent event) {
        if (suppress || Instant.now().isBefore(suppressUntil)) {
            return;
        }
        synchronized (this) {
            SnackbarEvent current = currentEvent;
            // The message already showing is not queued again; its timeout restarts instead. A 3 s
            // toast sent again after 2 s stays 3 more seconds. A persistent toast has no pause, so
            // nothing changes.
            if (current != null && current.sameMessage(event)) {
                if (pauseTransition != null) {
                    pauseTransition.playFromStart();
                }
                return;
            }
            // A linear scan over the waiting events; duplicates are matched by message text only.
            if (eventQueue.stream().anyMatch(e -> e.sameMessage(event))) {
                return;
            }
            eventQueue.offer(event);
        }
        // The offer and processSnackbar's poll take the same lock, so a new event is either polled
        // by the running chain or finds the flag cleared and starts a new chain here.
        if (processingQueue.compareAndSet(false, true)) {
            Platform.runLater(this::processSnackbar);
        }
    }

    /**
     * Apart from processSnackbar's end of queue, this close animation's end is the only place the
     * chain moves on to the next event.
     */
    public void close() {
        if (openAnimation != null) {
            openAnimation.stop();
        }
        if (pauseTransition != null) {
            pauseTransition.stop();
            pauseTransition = null;
        }
        if (isVisible()) {
            // The reverse of the open animation over 300 ms. The node stays visible until 290 ms
            // and is hidden at 300 ms, so it does not vanish in mid-fade.
            Timeline closeAnimation = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            e -> toFront(),
                            new KeyValue(opacityProperty(), 1, easeInterpolator),
                            new KeyValue(translateYProperty(), 0, easeInterpolator)),
                    new KeyFrame(Duration.millis(290),
                            new KeyValue(visibleProperty(), true, Interpolator.EASE_BOTH)),
                    new KeyFrame(Duration.millis(300),
                            e -> toBack(),
                            new KeyValue(visibleProperty(), false, Interpolator.EASE_BOTH),
                            new KeyValue(translateYProperty(), hiddenOffset(), easeInterpolator),
                            new KeyValue(opacityProperty(), 0, easeInterpolator)));
            closeAnimation.setOnFinished(e -> {
                // The pseudo class is cleared before the next event is shown, so its style does
                // not carry over.
                resetPseudoClass();
                processSnackbar();
            });
            closeAnimation.play();
        }
    }

    private void processSnackbar() {
        synchronized (this) {
            // Runs on the FX thread, from runLater or an animation's end; a null poll ends the
            // chain.
            currentEvent = eventQueue.poll();
            if (currentEvent == null) {
                processingQueue.set(false);
            }
        }
        if (currentEvent != null) {
            show(currentEvent);
        }
    }

    private void show(SnackbarEvent event) {
        // The event's node replaces whatever the previous toast showed.
        content.getChildren().setAll(event.getContent());
        if (event.getPseudoClass() != null) {
            activePseudoClass = event.getPseudoClass();
            content.pseudoClassStateChanged(activePseudoClass, true);
        }
        // At 0 ms the toast is hidden and moved back, one height past its edge. At 10 ms it is
        // made visible and brought to front. By 300 ms it is fully opaque at offset 0.
        openAnimation = new Timeline(
                new KeyFrame(Duration.ZERO,
                        e -> toBack(),
                        new KeyValue(visibleProperty(), false, Interpolator.EASE_BOTH),
                        new KeyValue(translateYProperty(), hiddenOffset(), easeInterpolator),
                        new KeyValue(opacityProperty(), 0, easeInterpolator)),
                new KeyFrame(Duration.millis(10),
                        e -> toFront(),
                        new KeyValue(visibleProperty(), true, Interpolator.EASE_BOTH)),
                new KeyFrame(Duration.millis(300),
                        new KeyValue(opacityProperty(), 1, easeInterpolator),
                        new KeyValue(translateYProperty(), 0, easeInterpolator)));
        // A persistent event gets no pause, so it stays until close is called.
        if (!event.isPersistent()) {
            PauseTransition pause = new PauseTransition(event.getTimeout());
            pause.setOnFinished(done -> close());
            // The timeout starts only after the slide-in ends: a 3 s toast is on screen for about
            // 0.3 + 3 + 0.3 s.
            openAnimation.setOnFinished(finish -> {
                pauseTransition = pause;
                pause.play();
            });
        }
        openAnimation.play();
    }

    private void resetPseudoClass() {
        if (activePseudoClass != null) {
            content.pseudoClassStateChanged(activePseudoClass, false);
            activePseudoClass = null;
        }
    }

    /**
     * slide in from above the container's top, or from below its bottom.
     */
    private double hiddenOffset() {
        // With a height of 48, TOP gives -48, just above the top edge, and BOTTOM gives 48, just
        // below the bottom edge.
        double height = getLayoutBounds().getHeight();
        return position == ToastPosition.TOP ? -height : height;
    }

    private void refreshPopup() {
        Bounds bounds = getLayoutBounds();
        // Centred horizontally: a container 801 wide and a toast 300 wide give ceil(400.5) - 150 =
        // 251. At BOTTOM, a container 600 high and a toast 48 high give a layoutY of 552.
        setLayoutX(Math.ceil(snackbarContainer.getWidth() / 2) - Math.ceil(bounds.getWidth() / 2));
        setLayoutY(position == ToastPosition.TOP ? 0 : snackbarContainer.getHeight() - bounds.getHeight());
    }

    public static class SnackbarEvent extends Event {

        /**
         * A subtype of Event.ANY; the snackbar's constructor registers enqueue for it.
         */
        public static final EventType<SnackbarEvent> SNACKBAR = new EventType<>(Event.ANY, "SNACKBAR");

        private final Node content;
        private final Duration timeout;
        private final String message;
        /**
         * Not final: setPseudoClass can change it until show reads it.
         */
        private PseudoClass pseudoClass;

        /**
         * @param content     the node shown.
         * @param timeout     how long it shows; {@link Duration#INDEFINITE} until closed.
         * @param message     the toast's text: a toast of the same text already showing or waiting is not queued again.
         * @param pseudoClass set on the snackbar content while it shows, may be null.
         */
        public SnackbarEvent(Node content, Duration timeout, String message, PseudoClass pseudoClass) {
            super(SNACKBAR);
            this.content = content;
            this.timeout = timeout;
            this.message = message;
            this.pseudoClass = pseudoClass;
        }

        public Node getContent() {
            return content;
        }

        public Duration getTimeout() {
            return timeout;
        }

        public String getMessage() {
            return message;
        }

        public PseudoClass getPseudoClass() {
            return pseudoClass;
        }

        public void setPseudoClass(PseudoClass pseudoClass) {
            this.pseudoClass = pseudoClass;
        }

        public boolean isPersistent() {
            // A timeout of INDEFINITE marks the event persistent, so show schedules no pause for
            // it.
            return Duration.INDEFINITE.equals(timeout);
        }

        private boolean sameMessage(SnackbarEvent other) {
            // A null message never matches, so toasts without text are always queued.
            return message != null && message.equals(other.message);
        }

        @Override
        @SuppressWarnings("unchecked")
        public EventType<? extends SnackbarEvent> getEventType() {
            // Narrows the inherited type for handlers of SnackbarEvent.
            return (EventType<? extends SnackbarEvent>) super.getEventType();
        }
    }
}
