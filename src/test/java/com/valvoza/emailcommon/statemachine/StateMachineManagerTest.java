package com.valvoza.emailcommon.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A machine whose first state holds a sub-machine: entering it runs the sub-machine through ENTER
 * into CURRENT; an action moves CURRENT to EXIT, whose action goes up to the parent, which moves
 * the machine to its next state on its own thread. Actions a state cannot handle leave the machine running.
 */
@RunWith(RobolectricTestRunner.class)
public class StateMachineManagerTest {

	private static final int READING = 10;
	private static final int DONE = 20;
	private static final int NEXT = 5;
	private static final int FINISH = 6;

	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

	private class Recording extends BaseSubState {
		Recording(int stateId, SubStateMachineManager manager) {
			super(stateId, manager);
		}

		@Override
		public void onEnterState(int sourceStateId, int action) {
			super.onEnterState(sourceStateId, action);
			mEvents.add("enter " + getStateId() + " parentSource=" + mManagerFactory().getParentSourceStateId());
		}

		@Override
		public void onExitState(int action) {
			super.onExitState(action);
			mEvents.add("exit " + getStateId());
		}

		@Override
		public void handleAction(int action) {
			moveToNextState(action);
		}

		private SubStateFactory mManagerFactory() {
			return (SubStateFactory) mManager.getStateFactory();
		}
	}

	private class ReadingSubStates extends SubStateFactory {
		@Override
		public IState getCurrentState(int stateId) {
			return new Recording(CURRENT_STATE, mManager);
		}

		@Override
		public IState getExitState(int stateId) {
			return new Recording(EXIT_STATE, mManager);
		}
	}

	private class ReadingState extends BaseStatefullState {
		ReadingState(StateMachineManager manager) {
			super(READING, manager, new ReadingSubStates());
		}

		@Override
		public void handleSubstateAction(int action) {
			mEvents.add("parent got " + action);
			mManager.moveToState(DONE, action);
		}
	}

	private class DoneState extends BaseState {
		DoneState(StateMachineManager manager) {
			super(DONE, manager);
		}

		@Override
		public void onEnterState(int sourceStateId, int action) {
			super.onEnterState(sourceStateId, action);
			mEvents.add("done from " + sourceStateId + " by " + action);
		}
	}

	private class Factory implements IStateFactory {
		private StateMachineManager mManager;

		@Override
		public void setMachineManager(StateMachineManager manager) {
			mManager = manager;
		}

		@Override
		public int getFirstStateId() {
			return READING;
		}

		@Override
		public IState getFirstState() {
			return getState(READING);
		}

		@Override
		public IState getState(int stateId) {
			return stateId == READING ? new ReadingState(mManager) : new DoneState(mManager);
		}
	}

	@Test
	public void subMachineRunsEnterCurrentExitThenParentMoves() throws Exception {
		StateMachineManager manager = new StateMachineManager();
		manager.init(new Factory(), 0);
		manager.handleAction(NEXT);
		manager.handleAction(FINISH);
		long deadline = System.currentTimeMillis() + 5000;
		while (mEvents.size() < 5 && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		manager.shutdown();
		assertTrue(manager.getExecutor().awaitTermination(5, TimeUnit.SECONDS));

		assertEquals("[enter 2 parentSource=10, exit 2, enter 3 parentSource=10, parent got "
				+ FINISH + ", done from 10 by " + FINISH + "]", mEvents.toString());
	}

	@Test
	public void unhandledActionLeavesMachineRunning() {
		StateMachineManager manager = new StateMachineManager();
		manager.init(new Factory(), 0, false);
		manager.moveToState(DONE, 1);
		manager.handleAction(NEXT);
		manager.moveToState(READING, 2);

		assertEquals("[enter 2 parentSource=10, done from 10 by 1, enter 2 parentSource=20]",
				mEvents.toString());
	}
}
