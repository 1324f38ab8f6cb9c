/*
 * Contract for session stores keyed by user account id.
 */
package sso;

import java.io.Closeable;
import java.util.List;

public interface SsoTokenStore extends Closeable{
    void deleteAll();

    List<SsoSession> get();

    void delete(long id);

    void save(SsoSession session);
}
