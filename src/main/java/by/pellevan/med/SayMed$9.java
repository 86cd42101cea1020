package by.pellevan.med;

class SayMed$9
implements Runnable {
    SayMed$9() {
    }

    @Override
    public void run() {
        // Runs hideBanner on the manager singleton when the task executes.
        SayMed.getInstance().hideBanner();
    }
}
