package by.pellevan.med;

class SayMed$14
implements Runnable {
    SayMed$14() {
    }

    @Override
    public void run() {
        // Runs showRewarded on the manager singleton when the task executes.
        SayMed.getInstance().showRewarded();
    }
}
