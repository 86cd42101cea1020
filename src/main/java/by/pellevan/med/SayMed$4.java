package by.pellevan.med;

class SayMed$4
implements Runnable {
    SayMed$4() {
    }

    @Override
    public void run() {
        // Runs onResume on the manager singleton when the task executes.
        SayMed.getInstance().onResume();
    }
}
