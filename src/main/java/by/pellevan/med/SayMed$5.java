package by.pellevan.med;

class SayMed$5
implements Runnable {
    SayMed$5() {
    }

    @Override
    public void run() {
        // Runs grantGdprConsent on the manager singleton when the task executes.
        SayMed.getInstance().grantGdprConsent();
    }
}
