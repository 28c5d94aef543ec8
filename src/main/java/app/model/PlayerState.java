/*
 * Models the player's current state as a hierarchy of five nested subclasses: Playing, Paused and
 * Finished carry no data, Buffering carries a start or end marker, and Idle carries a reason.
 * Idle's reason is itself a hierarchy in which only Error holds data, a CastError. The classes
 * that carry data compare by value, while the data-free ones expose an INSTANCE singleton and
 * compare by identity.
 */
package app.model;

import cast.error.CastError;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class PlayerState {
  /**
   * There is no equals override, so a separately constructed Playing is not equal to INSTANCE;
   * compare against INSTANCE.
   */
  public static final class Playing extends PlayerState {
    public static final Playing INSTANCE = new Playing();
    public Playing() {
      // Passes null to the marker constructor, which only delegates to the no-argument one.
      super(null);
    }
  }

  public static final class Paused extends PlayerState {
    public static final Paused INSTANCE = new Paused();
    public Paused() {
      super(null);
    }
  }

  public static final class Finished extends PlayerState {
    public static final Finished INSTANCE = new Finished();
    public Finished() {
      super(null);
    }
  }

  public static final class Buffering extends PlayerState {

    /**
     * Marks the start or end of a buffering period; Buffering wraps one of these values.
     */
    public enum BufferingState {
      STARTED,
      ENDED
    }

    public final BufferingState state;

    /**
     * A null state is rejected, so the null branch in hashCode cannot occur for objects built
     * through this constructor.
     */
    public Buffering(BufferingState state) {
      super(null);
      Intrinsics.checkNotNullParameter(state, "state");
      this.state = state;
    }

    public final BufferingState getState() {
      return this.state;
    }

    @Override
    public boolean equals(Object other) {
      // Two Buffering values are equal when their states match, so two separately built
      // Buffering(STARTED) objects are equal.
      if (this != other) {
        if (other instanceof Buffering) {
          Buffering buffering = (Buffering) other;
          if (Intrinsics.areEqual(this.state, buffering.state)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      BufferingState bufferingState = this.state;
      return bufferingState != null ? bufferingState.hashCode() : 0;
    }

    public String toString() {
      return "Buffering(state=" + this.state + ")";
    }

  }

  public static final class Idle extends PlayerState {
    public final IdleReason reason;

    /**
     * Rejects a null reason; the equality and hash methods below depend on the reason alone.
     */
    public Idle(IdleReason reason) {
      super(null);
      Intrinsics.checkNotNullParameter(reason, "reason");
      this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof Idle) {
          Idle idle = (Idle) other;
          if (Intrinsics.areEqual(this.reason, idle.reason)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      IdleReason idleReason = this.reason;
      return idleReason != null ? idleReason.hashCode() : 0;
    }

    public String toString() {
      return "Idle(reason=" + this.reason + ")";
    }

    /**
     * Why the player went idle; Error is the only reason that carries data.
     */
    public static abstract class IdleReason {
      public static final class Unknown extends IdleReason {
        public static final Unknown INSTANCE = new Unknown();

        public Unknown() {
          super(null);
        }
      }

      public static final class Error extends IdleReason {
        public final CastError details;

        /**
         * Details must be non-null, and two Error reasons are equal when their CastError objects
         * are equal under CastError's own equals.
         */
        public Error(CastError details) {
          super(null);
          Intrinsics.checkNotNullParameter(details, "details");
          this.details = details;
        }

        @Override
        public boolean equals(Object other) {
          if (this != other) {
            if (other instanceof Error) {
              Error error = (Error) other;
              if (Intrinsics.areEqual(this.details, error.details)) {
                return true;
              }
            }

            return false;
          } else {
            return true;
          }
        }

        @Override
        public int hashCode() {
          CastError castError = this.details;
          return castError != null ? castError.hashCode() : 0;
        }

        public String toString() {
          return "Error(details=" + this.details + ")";
        }
      }

      /**
       * Like Unknown, Cancelled and Interrupted, this class has no equals override, so compare
       * against INSTANCE rather than against new instances.
       */
      public static final class Ended extends IdleReason {
        public static final Ended INSTANCE = new Ended();

        public Ended() {
          super(null);
        }
      }

      public static final class Cancelled extends IdleReason {
        public static final Cancelled INSTANCE = new Cancelled();

        public Cancelled() {
          super(null);
        }
      }

      public static final class Interrupted extends IdleReason {
        public static final Interrupted INSTANCE = new Interrupted();

        public Interrupted() {
          super(null);
        }
      }

      public IdleReason() {
      }

      /**
       * Subclass constructors call this with null, and the marker only selects this overload.
       */
      public IdleReason(DefaultConstructorMarker marker) {
        this();
      }
    }
  }

  public PlayerState() {
  }

  /**
   * Same overload pattern as in IdleReason: the marker argument is ignored.
   */
  public PlayerState(DefaultConstructorMarker marker) {
    this();
  }
}
