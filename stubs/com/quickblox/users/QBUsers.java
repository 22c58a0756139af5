// Stand-in for QuickBlox's QBUsers (the real library is not served here): the call server's users,
// kept in memory for this process. Every request needs QBSettings.init first and answers on the
// main thread; listings put "current_page", "per_page" and "total_entries" in the answer Bundle.
package com.quickblox.users;

import android.os.Bundle;

import com.quickblox.auth.session.QBSessionManager;
import com.quickblox.auth.session.QBSessionParameters;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QBUsers {
    private static final Map<Integer, QBUser> sUsers = new LinkedHashMap<>();
    private static int sNextId = 1001;

    public static Performer<QBUser> signUp(final QBUser user) {
        return new Performer<>(params -> {
            synchronized (sUsers) {
                checkSettings();
                if (isEmpty(user.getLogin()) || isEmpty(user.getPassword()))
                    throw new QBResponseException("login and password are required");
                if (findByLogin(user.getLogin()) != null)
                    throw new QBResponseException("login has already been taken");
                QBUser stored = user.copyWithoutPassword();
                stored.setPassword(user.getPassword());
                stored.setId(sNextId++);
                sUsers.put(stored.getId(), stored);
                return stored.copyWithoutPassword();
            }
        });
    }

    public static Performer<QBUser> signIn(final String login, final String password) {
        return new Performer<>(params -> {
            synchronized (sUsers) {
                checkSettings();
                QBUser stored = findByLogin(login);
                if (stored == null || password == null || !password.equals(stored.getPassword()))
                    throw new QBResponseException("Unauthorized");
                QBSessionManager.getInstance().setSessionParameters(
                        new QBSessionParameters(stored.getId(), stored.getLogin()));
                return stored.copyWithoutPassword();
            }
        });
    }

    /** Only the signed-in user may update itself; a null field is left as it was. */
    public static Performer<QBUser> updateUser(final QBUser user) {
        return new Performer<>(params -> {
            synchronized (sUsers) {
                checkSettings();
                QBSessionParameters session = QBSessionManager.getInstance().getSessionParameters();
                QBUser stored = user.getId() != null ? sUsers.get(user.getId()) : null;
                if (stored == null || session == null || !stored.getId().equals(session.getUserId()))
                    throw new QBResponseException("Forbidden");
                if (user.getFullName() != null) stored.setFullName(user.getFullName());
                if (user.getPhone() != null) stored.setPhone(user.getPhone());
                if (user.getEmail() != null) stored.setEmail(user.getEmail());
                if (user.getCustomData() != null) stored.setCustomData(user.getCustomData());
                if (user.getTags() != null) stored.setTags(user.copyWithoutPassword().getTags());
                return stored.copyWithoutPassword();
            }
        });
    }

    public static Performer<ArrayList<QBUser>> getUsers(final QBPagedRequestBuilder builder) {
        return list(null, false, builder);
    }

    /** A null logins collection lists every user. */
    public static Performer<ArrayList<QBUser>> getUsersByLogins(final Collection<String> logins,
                                                                 final QBPagedRequestBuilder builder) {
        return list(logins, false, builder);
    }

    public static Performer<ArrayList<QBUser>> getUsersByPhoneNumbers(final Collection<String> phoneNumbers,
                                                                       final QBPagedRequestBuilder builder) {
        return list(phoneNumbers, true, builder);
    }

    /** The users whose login (or phone) is among the values, a null collection meaning all, one page of them. */
    private static Performer<ArrayList<QBUser>> list(final Collection<String> values, final boolean byPhone,
                                                     final QBPagedRequestBuilder builder) {
        return new Performer<>(params -> {
            synchronized (sUsers) {
                checkSettings();
                List<QBUser> matching = new ArrayList<>();
                for (QBUser stored : sUsers.values()) {
                    if (values == null || values.contains(byPhone ? stored.getPhone() : stored.getLogin()))
                        matching.add(stored);
                }
                int page = builder != null ? Math.max(builder.getPage(), 1) : 1;
                int perPage = builder != null ? Math.max(builder.getPerPage(), 1) : 10;
                ArrayList<QBUser> result = new ArrayList<>();
                for (int i = (page - 1) * perPage; i < matching.size() && i < page * perPage; i++)
                    result.add(matching.get(i).copyWithoutPassword());
                params.putInt("current_page", page);
                params.putInt("per_page", perPage);
                params.putInt("total_entries", matching.size());
                return result;
            }
        });
    }

    private static QBUser findByLogin(String login) {
        for (QBUser stored : sUsers.values()) {
            if (stored.getLogin().equals(login))
                return stored;
        }
        return null;
    }

    private static void checkSettings() throws QBResponseException {
        if (!QBSettings.getInstance().isInitialized())
            throw new QBResponseException("QuickBlox settings are not initialized");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
