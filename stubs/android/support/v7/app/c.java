package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the shrunk support-library name the screens call (the alert dialog). It is not the
 * support library: its builder hands every call on to the served AlertDialog.Builder.
 */
public class c
{
    /** The dialog builder, under its shrunk method names. */
    public static class a
    {
        private final AlertDialog.Builder builder;

        public a( Context context )
        {
            builder = new AlertDialog.Builder( context );
        }

        /** Matches no builder method; it returns this builder unchanged. */
        public a a()
        {
            return this;
        }

        public a a( View view )
        {
            builder.setView( view );
            return this;
        }

        public a a( int textId, DialogInterface.OnClickListener listener )
        {
            builder.setPositiveButton( textId, listener );
            return this;
        }

        public a b( int textId, DialogInterface.OnClickListener listener )
        {
            builder.setNegativeButton( textId, listener );
            return this;
        }

        public a a( DialogInterface.OnCancelListener listener )
        {
            builder.setOnCancelListener( listener );
            return this;
        }

        public a b( String message )
        {
            builder.setMessage( message );
            return this;
        }

        public AlertDialog b()
        {
            return builder.create();
        }
    }
}
