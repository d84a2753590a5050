/*
 * Single-object adapter that serves six callback interfaces. Each method casts wrapped to the type
 * its callback needs: an SQLiteDatabase for a(), a ConnectionHolder for attachCompleter and a
 * RoomDatabase for apply. call() needs a FulfillmentKitService, then(Object) a String and
 * then(Task) a RegistrationSender. Any method whose type does not match the wrapped object throws
 * ClassCastException.
 */
package transport.store;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.browser.trusted.TrustedWebActivityServiceConnection;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvavex.fulfillmentkit.FulfillmentKitService;
import com.alvavex.fulfillmentkit.model.Categories;

import java.io.IOException;
import java.util.Objects;

import connection.ConnectionHolder;
import messaging.RegistrationSender;
import messaging.RequestPayload;

import rx.functions.Action1;

public final class GenericAdapter implements SQLiteEventStore.c_2,
    Continuation, Action1, CallbackToFutureAdapter.Resolver, Function, SuccessContinuation {

  public final Object wrapped;

  public GenericAdapter(Object wrapped) {
    this.wrapped = wrapped;
  }

  @Override
  public Object a() {
    return SQLiteEventStore.g((SQLiteDatabase) wrapped);
  }

  @Override
  public Object attachCompleter(CallbackToFutureAdapter.Completer completer) throws Exception {
    ConnectionHolder holder = (ConnectionHolder) wrapped;
    // 0: still connecting, 1: connected, 2: disconnected, 3: failed with a stored error
    int state = holder.state;
    // In state 0 the completer is parked in pendingCompleters instead of being completed here. In
    // state 1 it is completed at once with the held connection.
    if (state != 0) {
      if (state != 1) {
        if (state == 2) {
          throw new IllegalStateException("Service has been disconnected.");
        }
        if (state != 3) {
          throw new IllegalStateException("Connection state is invalid");
        }
        // In state 3 the stored failure is rethrown; CallbackToFutureAdapter then fails the future
        // with it.
        throw holder.failure;
      }
      TrustedWebActivityServiceConnection connection = holder.connection;
      if (connection == null) {
        throw new IllegalStateException("ConnectionHolder state is incorrect.");
      }
      completer.set(connection);
    } else {
      holder.pendingCompleters.add(completer);
    }
    // The returned string serves only as the future's description tag, not as its result.
    return "ConnectionHolder, state = " + holder.state;
  }

  @Override
  public Object apply(Object input) {
    return RoomDatabase.a((RoomDatabase) wrapped, (SupportSQLiteDatabase) input);
  }

  @Override
  public void call(Object p1) {
    FulfillmentKitService.cacheCategories((FulfillmentKitService)
        wrapped, (Categories) p1);
  }

  @Override
  public Task then(Object input) {
    return FirebaseMessaging.j((String) wrapped, (RequestPayload)
        input);
  }

  @Override
  public Object then(Task task) throws Exception {
    Objects.requireNonNull((RegistrationSender) wrapped);
    // getResult rethrows a task failure that is an IOException as itself. A null Bundle is
    // reported as SERVICE_NOT_AVAILABLE.
    Bundle result = (Bundle) task.getResult(IOException.class);
    if (result == null) {
      throw new IOException("SERVICE_NOT_AVAILABLE");
    }
    // registration_id wins, then unregistered. Otherwise an error of "RST" becomes
    // INSTANCE_ID_RESET, any other error is thrown as its own message, and a reply with none of
    // these keys is logged and reported as SERVICE_NOT_AVAILABLE.
    String string = result.getString("registration_id");
    if (string == null) {
      string = result.getString("unregistered");
      if (string == null) {
        String error = result.getString("error");
        if ("RST".equals(error)) {
          throw new IOException("INSTANCE_ID_RESET");
        }
        if (error != null) {
          throw new IOException(error);
        }
        Log.w("FirebaseMessaging", "Unexpected response: " + result, new Throwable());
        throw new IOException("SERVICE_NOT_AVAILABLE");
      }
    }
    return string;
  }

}
