/*
 * Exposes the users-manager action and getter interfaces by passing each call unchanged to one
 * injected internal users manager and returning whatever it returns. The delegate must be set
 * through setUsersManager before any other method runs, since each one dereferences it directly.
 */
package com.valvoza.usersManager;

import com.valvoza.commons.interfaces.IInternalUsersManager;
import com.valvoza.commons.interfaces.IUsersManagerActions;
import com.valvoza.commons.interfaces.IUsersManagerGetter;
import com.valvoza.commons.interfaces.results.BooleanResult;
import com.valvoza.commons.interfaces.results.IntegerResult;

import org.apache.log4j.Logger;

/**
 * Forwards the users manager calls to the internal users manager.
 *
 */
public class UsersManager implements IUsersManagerActions, IUsersManagerGetter {
	
	
	private static final Logger logger = Logger.getLogger(UsersManager.class);
	private static final Logger performanceLogger = Logger.getLogger("performance." + logger.getName());
	
	/**
	 * Single delegate shared by every forwarding method; it holds no per-call state here.
	 */
	IInternalUsersManager usersManager;
	
	/**
	 * Replaces the delegate for all later calls, so calls already under way keep whichever
	 * delegate they read.
	 */
	public void setUsersManager(IInternalUsersManager usersManager) {
		this.usersManager = usersManager;
	}

    @Override
    public BooleanResult checkIfUserExists(String userID) {
    	return usersManager.checkIfUserExists(userID);
    }

    @Override
    public void clearDB() {
        usersManager.clearDB();
    }

    @Override
    public void removeAllUsers() {
        usersManager.removeAllUsers();
    }

	@Override
	public void addUser(final String userId) {
        usersManager.addUser(userId);
	}

	@Override
	public void removeUser(final String userId) {
        usersManager.removeUser(userId);
	}

    /**
     * The boolean status comes entirely from the internal manager.
     */
    @Override
    public BooleanResult removeOldConversations() {
	    return usersManager.removeOldConversations();
    }


    @Override
    public IntegerResult getTotalNumberOfEmails() {
	    return usersManager.getTotalNumberOfEmails();
    }


}
