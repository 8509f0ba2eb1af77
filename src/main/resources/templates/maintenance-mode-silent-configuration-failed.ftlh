<!DOCTYPE html>
<html>
<head><title>Maintenance mode: silent configuration failed</title></head>
<body>
<h1>Silent configuration failed</h1>
<p>The configuration from the environment variables failed. The server log tells why. Correct the variables and restart the application.</p>
</body>
</html>
