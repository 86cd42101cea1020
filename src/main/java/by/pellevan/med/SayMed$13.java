package by.pellevan.med;

class SayMed$13
implements Runnable {
    SayMed$13() {
    }

    @Override
    public void run() {
        // Runs fetchRewarded on the manager singleton when the task executes.
        SayMed.getInstance().fetchRewarded();
    }
}
